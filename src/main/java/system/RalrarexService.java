/*
 * Extends the framework's service base with this app's billing, friend and lineup data, which it
 * saves and restores as three byte blocks in a fixed order. boot either runs the billing check and
 * an optional lineup form for a current version, or sends an outdated install to its store page
 * and exits. process, called repeatedly, adds whole minutes of foreground play to the friend data
 * and starts a billing check when the base form's state changes. pause and stop both persist app
 * data and then this service's data.
 */
package system;

import android.content.Intent;
import android.os.SystemClock;

import form.BootForm;
import form.FormManager;
import form.SubForm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ralrarex.android.form.FormBase;
import ralrarex.android.system.RalrarexBase;
import ralrarex.android.ui.Canvas;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.SecureInt;
import ralrarex.android.util.StreamUtil;

import main.AppData;

import system.billing.MyBilling;
import system.billing.ui.BillingManager;
import system.form.ConnectForm;
import system.form.LineupForm;
import system.friend.MyFriend;
import system.lineup.MyLineup;

public class RalrarexService extends RalrarexBase {
	/**
	 * These statics are filled by the private constructor, so they are set once getInstance first
	 * builds the instance.
	 */
	private static MyBilling billing;
	private static MyFriend friend;
	private static MyLineup lineup;
	private static AppData appData;
	private RalrarexService(){
		appData = AppData.getInstance();
		billing = MyBilling.getInstance();
		friend = MyFriend.getOrCreate();
		lineup = MyLineup.getInstance();
	}
	public static RalrarexService getInstance(){
		if(instance == null){
			instance = new RalrarexService();
		}
		return (RalrarexService)instance;
	}
	@Override
	protected final void load(InputStream inputStream) throws IOException {
		billing.readData(StreamUtil.readBytes(inputStream));
		friend.restoreFromBytes(StreamUtil.readBytes(inputStream));
		lineup.readData(StreamUtil.readBytes(inputStream));
	}
	@Override
	protected final void save(OutputStream outputStream) throws IOException {
		StreamUtil.writeBytes(outputStream, billing.getData(), true);
		StreamUtil.writeBytes(outputStream, friend.toBytes(), true);
		StreamUtil.writeBytes(outputStream, lineup.getData(), true);
	}
	@Override
	protected final void onDownload(String url, byte[] filedata, boolean internetError){
		// Billing is refreshed only when the base download handling sets updated, and any
		// exception from refresh is swallowed.
		super.onDownload(url, filedata, internetError);
		if(updated){
			try{
				BillingManager.getInstance().refresh();
			}catch(Exception e){}
		}
	}
	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Intent data){
		// Only request code 10001 is passed to BillingManager; other codes report not handled.
		if(requestCode == 10001){
			return BillingManager.getInstance().onActivityResult(requestCode, resultCode, data);
		}else{
			return false;
		}
	}
	@Override
	protected final void resetData(){
		billing.initItems();
		MyFriend.clearInstance();
		MyLineup.reset();
	}
	@Override
	public final void boot() throws InterruptedException {
		final FormManager fm = FormManager.getInstance();
		// Installs older than the latest version take the else branch instead of the billing and
		// lineup steps.
		if(versionCode >= getLatestVersion()){
			// 最大3回まで課金情報の確認を試みる
			for(int i=0; i<3; i++){
				try{
					billing.update(false);
					billing.check(false);
					break;
				}catch(final Exception e){
					// Each failure waits one second, including the third, after which boot
					// continues without a successful check.
					Thread.sleep(1000);
				}
			}
			if(BootForm.adChance < 35){
				// The lineup is refreshed only when the billing record is empty and the base
				// bootCount is above 1.
				if((billing.getRecord().getCount() == 0) && (bootCount > 1)){
					lineup.update();
				}
				if(MyLineup.getInstance().hasLineup()){
					final LineupForm form = new LineupForm((byte)0);
					fm.openSubForm(form);
					// Polling every 10 ms holds boot until the form closes, then a 500 ms pause
					// follows.
					while(form.isActive()){
						try{
							Thread.sleep(10);
						}catch(Exception e){}
					}
					try{
						Thread.sleep(500);
					}catch(Exception e){}
				}
			}
		}else{
			// Shows a message form, waits for it to close, opens the store page for this package
			// with referrer parameters, then exits.
			final SubForm form = SubForm.newSimpleForm(RalrarexText.get("\uff71\uff8c\uff9f\uff98\u306e\uff8a\uff9e\uff70\uff7c\uff9e\uff6e\uff9d\uff71\uff6f\uff8c\uff9f\u3092\u884c\u3044\u307e\u3059"));
			fm.openSubForm(form);
			while(form.isActive()){
				try{
					Thread.sleep(10);
				}catch(Exception e){}
			}
			final String pName = IApplication.getInstance().getPackageName();
			Canvas.openUrl(
					"market://details?id=" + pName + "&referrer=utm_source%3Dappli%26utm_medium%3Dhouse_ad%26utm_content%3D" +
					pName + "_lite%26utm_campaign%3Dbanner");
			fm.exit();
		}
	}
	@Override
	public final void dispose(){
		if(billing != null){
			billing.dispose();
		}
		super.dispose();
	}
	/**
	 * connectThread is non-null while a check runs and is cleared by onCheckFinished, so at most
	 * one check is started at a time from process.
	 */
	Thread connectThread;
	boolean active = true;
	/** Stops the billing checks in process(). */
	public final void shutdown(){
		active = false;
	}
	/** The billing check thread has ended; process() may start the next one. */
	public final void onCheckFinished(){
		connectThread = null;
	}
	/**
	 * Starting at -1 makes the first nonzero form state count as a change.
	 */
	private int lastFormState = -1;
	/** The uptime at which the minute now being played began; -1 while the game is not in front. */
	private long minuteStart = -1;
	/**
	 * 処理
	 */
	@Override
	public final void process(){
		super.process();
		// Each whole minute the game runs in front adds to the player's own play minutes
		// (secureInts[1]), which the friend list shows and sends to the server.
		final long now = SystemClock.uptimeMillis();
		if(IApplication.getInstance().getState() != 3){
			minuteStart = -1;
		}else if(minuteStart < 0){
			minuteStart = now;
		}else if(now - minuteStart >= 60000){
			// Example: minuteStart 0 and now 150000 give 2 minutes and move minuteStart to 120000,
			// so the extra 30 s carries over.
			final int minutes = (int)((now - minuteStart) / 60000);
			minuteStart += minutes * 60000L;
			friend.saveData.secureInts[1] = new SecureInt(friend.saveData.secureInts[1].getValue() + minutes);
		}
		if(started){
			final FormManager fm = FormManager.getInstance();
			final FormBase baseForm = fm.getForm(0);
			// A check starts only when active, no check thread is running, the base form's state
			// differs from the last call and is not 0.
			if(active && connectThread == null && baseForm.getState() != lastFormState &&
					baseForm.getState() != 0){
				if(billing.isConnectRequired()){
					connectThread = new Thread(new BillingCheckTask(this));
			    	connectThread.start();
			    	try{
			    		// The 20 ms pause lets a quick check finish; if it has already cleared
			    		// connectThread, no ConnectForm is opened.
			    		Thread.sleep(20);
			    	}catch(final Exception e){}
			    	if(connectThread != null){
			    		fm.openSubForm(new ConnectForm());
			    	}
			    }else{
			    	billing.check(true);
			    }
			}
			// The state is recorded on every call, so checks fire only on transitions, not while a
			// state holds.
			lastFormState = baseForm.getState();
		}
	}
	@Override
	public final void pause() throws IOException {
		appData.save();
		save();
	}
	@Override
	public final void stop() throws IOException {
		appData.save();
		save();
	}
}
