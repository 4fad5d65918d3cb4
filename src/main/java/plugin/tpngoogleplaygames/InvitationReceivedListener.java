/*
 * Listener subclass built from a Lua reference, whose invitation received and removed hooks have
 * empty bodies.
 */
package plugin.tpngoogleplaygames;

import plugin.tpnlibrarybase.LuaReference;

public class InvitationReceivedListener extends Listener
{
	public InvitationReceivedListener(LuaReference listenerRef)
	{
		super(listenerRef);
	}

	public void onInvitationReceived(Object invitation)
	{

	}

	public void onInvitationRemoved(String invitationId)
	{

	}
}
