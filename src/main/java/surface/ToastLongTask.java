/*
 * Shows the GameView's current toastMessage as a long toast when run, using its context.
 */
package surface;

import android.widget.Toast;

final class ToastLongTask implements Runnable {
	final GameView gameView;
	ToastLongTask(final GameView gameView){
		this.gameView = gameView;
	}
	@Override
	public final void run(){
		Toast.makeText(gameView.context, gameView.toastMessage, Toast.LENGTH_LONG).show();
	}
}
