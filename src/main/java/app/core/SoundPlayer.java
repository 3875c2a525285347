package app.core;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener {
	Player player;

	/**
	 * Each call replaces player without closing the old one; callers stop the previous sound
	 * first.
	 */
	public final void playData(byte data[],String mime,int loops) {
		try {
			player=Manager.createPlayer(new ByteArrayInputStream(data),mime);
			player.addPlayerListener(this);
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
			player.start();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Closes the player whose media ended if it is still the current one. The ended player itself
	 * is closed, not the field, so a newer sound started meanwhile is never released here.
	 */
	public final void playerUpdate(Player player, String event,Object eventData){
		if ((event==PlayerListener.END_OF_MEDIA) && (player==this.player) ) {
			try {
				player.close();
			} catch (Exception err) {
				System.out.println("==========+++++++++++");
			}
		}
	}

	public final void stop(){
		if (player != null) {
			player.close();
			player=null;
		}
	}
}
