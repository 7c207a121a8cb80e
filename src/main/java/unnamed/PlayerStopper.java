/*
 * Releases a Player once it stops or reaches end of media by detaching itself, closing the player
 * and requesting garbage collection.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class PlayerStopper implements PlayerListener
{
	public final void playerUpdate(Player player, String event, Object value)
	{
		DebugLog.log("PStopper: player event: " + event);
		if ((event == PlayerListener.STOPPED) || (event == PlayerListener.END_OF_MEDIA))
		{
			player.removePlayerListener(this);
			player.close();
			DebugLog.log("PStopper: player closed");
			System.gc();
		}
	}
}
