/*
 * Exposes Google sign-in to Lua as a module table with login, logout and revokeAccess, each taking
 * a Lua callback at stack index 1 and returning no Lua values. The constructor registers this
 * object for activity callbacks and builds one One Tap client and one ID-token request, which
 * every login reuses. Login stores its callback in a field and launches the One Tap intent. The
 * result returns through onActivityResult, which matches the request code and passes the intent to
 * handleSignInResult; that method reports one outcome and clears the field. Logout and
 * revokeAccess keep their callbacks local to the call.
 */
package plugin.tpngooglelogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import androidx.core.app.ActivityCompat;

import br.com.draderex.tpnlibrary.TPNEnvironment;

import com.google.android.gms.auth.api.identity.BeginSignInRequest;
import com.google.android.gms.auth.api.identity.BeginSignInResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.ModuleFunction;

import java.util.HashMap;

import plugin.tpnlibrarybase.LuaCallback;
import plugin.tpnlibrarybase.TPNActivityListener;

public class LuaLoader implements JavaFunction, TPNActivityListener
{
	private String TAG = "TPNGoogleLogin";
	/**
	 * Passed to startIntentSenderForResult and compared in onActivityResult; both must use this
	 * same value or the sign-in result is ignored.
	 */
	private final int REQ_ONE_TAP = 46548491;

	private SignInClient oneTapClient;
	private BeginSignInRequest signInRequest;
	/**
	 * Callback of the login in progress, set by login and reset to null after an outcome is
	 * reported, so a result that arrives with no pending login is dropped.
	 */
	private LuaCallback loginCallback;

	@Override
	public int invoke(final LuaState L)
	{
		// Each module function forwards to a private method on this instance, so all of them share
		// oneTapClient and loginCallback.
		return L.pushModuleTable(new ModuleFunction[] {
				new ModuleFunction("login", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return login(L);
					}
				}),
				new ModuleFunction("logout", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return logout(L);
					}
				}),
				new ModuleFunction("revokeAccess", new JavaFunction() {
					@Override
					public int invoke(LuaState L) {
						return revokeAccess(L);
					}
				})
		});
	}

	public LuaLoader()
	{
		// Needs TPNEnvironment to already hold an activity; the application context is what builds
		// the client and reads the server client id.
		Context context = TPNEnvironment.getActivity().getApplicationContext();
		TPNEnvironment.registerActivityListeners(this);

		oneTapClient = Identity.getSignInClient(context);

		// The server client id sets the audience of the returned Google ID token, and turning off
		// the authorized-accounts filter lets any device account be offered, not only accounts
		// that signed in before.
		signInRequest = BeginSignInRequest.builder()
				.setGoogleIdTokenRequestOptions(
						BeginSignInRequest.GoogleIdTokenRequestOptions.builder()
								.setSupported(true)
								.setServerClientId(context.getString(R.string.google_sign_in_server_client_id))
								.setFilterByAuthorizedAccounts(false)
								.build())
				.build();
	}

	private int login(LuaState L)
	{
		// A new login replaces any callback still stored from an earlier call.
		loginCallback = LuaCallback.fromLua(L, 1);

		Activity activity = TPNEnvironment.getActivity();

		// Listeners tied to the activity are removed when it stops, so no callback runs after
		// that.
		oneTapClient.beginSignIn(signInRequest)
				.addOnSuccessListener(activity, new OnSuccessListener<BeginSignInResult>() {
					@Override
					public void onSuccess(BeginSignInResult result) {
						try
						{
							// This only opens the prompt; the credential arrives later in
							// onActivityResult under REQ_ONE_TAP.
							ActivityCompat.startIntentSenderForResult(activity, result.getPendingIntent().getIntentSender(),
									REQ_ONE_TAP, null, 0, 0, 0, null);
						}
						catch (IntentSender.SendIntentException e)
						{
							// A launch failure produces no activity result, so the login ends here
							// and the field is reset.
							loginCallback.invokeWith(false, e.getLocalizedMessage());
							loginCallback = null;
						}
					}
				})
				.addOnFailureListener(activity, new OnFailureListener() {
					@Override
					public void onFailure(Exception e)
					{
						// beginSignIn itself failed, so no prompt is shown and the login ends
						// here.
						loginCallback.invokeWith(false, e.getLocalizedMessage());
						loginCallback = null;
					}
				});

		return 0;
	}

	private int logout(LuaState L)
	{
		final LuaCallback callback = LuaCallback.fromLua(L, 1);

		// The callback receives true on success, or false with the error message.
		oneTapClient.signOut()
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						callback.invokeWith(true);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						callback.invokeWith(false, e.getLocalizedMessage());
					}
				});

		return 0;
	}

	private int revokeAccess(LuaState L)
	{
		final LuaCallback callback = LuaCallback.fromLua(L, 1);
		Activity activity = TPNEnvironment.getActivity();

		// Revocation uses the older GoogleSignIn API with a client built on each call, requesting
		// an ID token for the same server client id.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
				.requestIdToken(activity.getString(R.string.google_sign_in_server_client_id))
				.build();

		GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity, gso);

		googleSignInClient.revokeAccess()
				.addOnSuccessListener(new OnSuccessListener<Void>() {
					@Override
					public void onSuccess(Void unused) {
						callback.invokeWith(true);
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(Exception e) {
						callback.invokeWith(false, e.getLocalizedMessage());
					}
				});

		return 0;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results with other request codes are left for other listeners.
		if (requestCode == REQ_ONE_TAP)
		{
			handleSignInResult(data);
		}
	}

	private void handleSignInResult(Intent data)
	{
		if (loginCallback == null)
		{
			// A login must be triggered to fetch the login callback
			return;
		}

		try
		{
			// Throws ApiException when the intent carries no valid credential, which the catch
			// below reports as failure.
			SignInCredential credential = oneTapClient.getSignInCredentialFromIntent(data);
			String idToken = credential.getGoogleIdToken();
			String userId = credential.getId();

			if(idToken == null)
			{
				loginCallback.invokeWith(false, "Missing id token");
				loginCallback = null;

				return;
			}

			// On success the Lua callback receives a table with the keys idToken and userId.
			HashMap<String, Object> userInfo = new HashMap<String, Object>();
			userInfo.put("idToken", idToken);
			userInfo.put("userId", userId);

			loginCallback.invokeWith(true, userInfo);
		}
		catch (ApiException e)
		{
			loginCallback.invokeWith(false, e.getLocalizedMessage());
		}

		// Reached after both the success and the ApiException paths, so each result is delivered
		// once.
		loginCallback = null;
	}

	/**
	 * The remaining lifecycle hooks required by TPNActivityListener have empty bodies; only
	 * onActivityResult does work here.
	 */
	@Override
	public void onCreate()
	{

	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onStop()
	{

	}

	@Override
	public void onPause()
	{

	}

	@Override
	public void onResume()
	{

	}

	@Override
	public void onDestroy()
	{

	}
}
