/*
 * Forwards ad-module listener callbacks to a Lua listener as Corona events. Each callback builds a
 * LuaCallBackListenerTask holding listenerRef plus a type and phase string, and dispatchEvent
 * posts it to the UI thread, where a dispatcher bound to lState sends it to the Corona runtime.
 * executeUsing then builds an event table and calls the listener. listenerRef and lState are
 * shared statics that must be set before events arrive.
 */
package plugin.leadbolt;

import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.apptracker.android.listener.AppModuleListener;
import com.naef.jnlua.LuaState;

public class LeadboltCoronaClass
{
  public static String logTag = "Corona";
  /**
   * Lua registry reference of the listener; -1 means none, and executeUsing then dispatches
   * nothing.
   */
  public static int listenerRef = -1;
  public static LuaState lState = null;

  public static AppModuleListener leadboltEventHandler = new AppModuleListener() {

	  @Override
	  public void onMediaFinished(boolean finished) {
		  Log.i(logTag,"EVENT - MEDIA FINISHED");
		  // Here the event reaches Lua with type "appFireWorks" and phase "onMediaFinished".
		  LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef,"onMediaFinished","appFireWorks");
		  dispatchEvent( task );
	  }

	  @Override
	  public void onModuleCached(String placement) {
		  Log.i(logTag,"EVENT - MODULE CACHED");
		  LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef,"www.sample-site.example","appFireWorks");
		  dispatchEvent( task );
	  }

	  @Override
	  public void onModuleClicked(String placement) {
		  Log.i(logTag,"EVENT - MODULE CACHED");
		  LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef,"www.sample-site.example","appFireWorks");
		  dispatchEvent( task );
	  }

	  @Override
	  public void onModuleClosed(String placement) {
		  Log.i(logTag,"EVENT - MODULE CLOSED");
		  LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef,"www.sample-site.example","appFireWorks");
		  dispatchEvent( task );
	  }

	  @Override
	  public void onModuleFailed(String placement, String error, boolean cached) {
		  Log.i(logTag,"EVENT - MODULE FAILED");
		  LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef,"www.sample-site.example","appFireWorks");
		  dispatchEvent( task );
	  }

	  @Override
	  public void onModuleLoaded(String placement) {
		  Log.i(logTag,"EVENT - MODULE LOADED");
		  LuaCallBackListenerTask task = new LuaCallBackListenerTask(listenerRef,"www.sample-site.example","appFireWorks");
		  dispatchEvent( task );
	  }
  };

  private static void dispatchEvent( final LuaCallBackListenerTask task )
  {
	  	// Without a Corona activity, runOnUiThread is never called and the event is dropped.
	  	CoronaActivity activity = null;
		if( CoronaEnvironment.getCoronaActivity() != null)
		activity =CoronaEnvironment.getCoronaActivity();

		// A new dispatcher is built from lState on every event.
		final CoronaRuntimeTaskDispatcher  dispatcher = new CoronaRuntimeTaskDispatcher(lState);

		Runnable sendTask = new Runnable() {
			@Override
			public void run() {
				if(task != null)
				{
					dispatcher.send(task);
				}
			}
		};

		if( activity != null ) activity.runOnUiThread( sendTask );
  }

  public static class LuaCallBackListenerTask implements CoronaRuntimeTask
  {

	  private int fLuaListenerRegistryId;
	  private String fPhase;
	  private String fType;

	  public LuaCallBackListenerTask( final int _fLuaListenerRegistryId ,final String _phase, final String _type)
	  {
		  // The registry id is copied when the task is created, so later changes to listenerRef do
		  // not affect queued tasks.
		  fLuaListenerRegistryId = _fLuaListenerRegistryId;
		  fPhase = null;
		  fType = null;

		  fType = _type;
		  fPhase = _phase;
	  }

	  @Override
	  public void executeUsing(final CoronaRuntime runtime)
	  {
		  try
		  {
			  LuaState luaState = runtime.getLuaState();

			  if (-1 != fLuaListenerRegistryId)
			  {

				  // newEvent leaves the event table on top of the stack; each pushString puts a
				  // value above it, so setField at index -2 stores into that table.
				  CoronaLua.newEvent(luaState,"leadboltPlugin");

				  luaState.pushString(fType);
				  luaState.setField(-2, "type");

				  luaState.pushString(fPhase);
				  luaState.setField(-2, "phase");


				  // The final 0 asks for no return values from the listener.
				  CoronaLua.dispatchEvent(luaState, fLuaListenerRegistryId, 0);


			  }

		  }
		  catch (Exception ex)
		  {
			  // Errors from building or dispatching the event are only printed, never rethrown to
			  // the runtime.
			  ex.printStackTrace();
		  }
	  }


  }
}
