/*
 * Shows the GameView's toastMessage as a short toast; the message is read when run, not when
 * built.
 */
package surface;

import android.widget.Toast;

final class ToastShortTask implements Runnable {
	final GameView gameView;
	ToastShortTask(final GameView gameView){
		this.gameView = gameView;
	}
	@Override
	public final void run(){
		Toast.makeText(gameView.context, gameView.toastMessage, Toast.LENGTH_SHORT).show();
	}
}
