/*
 * Shows a sign-up form and sends the entered username, password and email to the API on a worker
 * thread, behind a progress dialog. The reply's status decides the outcome. A status of 200 shows
 * the server's info as a toast and opens Main with the username and password. Any other status
 * shows the server's error in a dialog, and an exception shows a failure toast. The worker posts
 * its view changes with runOnUiThread, and the sign-up button stays disabled from the tap until a
 * non-200 reply or an exception.
 */
package net.welvilin.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import net.welvilin.vpn.main.MainFirewallBypass;
import net.welvilin.vpn.main.MainLogger;

public class SignUp extends Activity implements View.OnClickListener {
	private Button mSignUpButton;
	private EditText mUsername;
	private EditText mPassword;
	private EditText mEmail;
	private Thread mThread;

	/**
	 * オンタップ時の処理
	 */
	@Override
	public void onClick(View view) {
		// The button is disabled so a second tap cannot start another request while one runs. It
		// is re-enabled after any reply other than status 200, or a failed request.
		mSignUpButton.setEnabled(false);

		// ダイアログの表示
		final ProgressDialog ringProgressDialog = ProgressDialog.show(SignUp.this, getString(R.string.signup_dialog_title), getString(R.string.signup_dialog_msg), true);
		// Cancelable lets the back key close the dialog, but nothing stops the worker thread then,
		// so the reply is still handled.
		ringProgressDialog.setCancelable(true);

		// SignUpスレッドの実行
		if (mThread != null) {
			// This only sets the interrupt flag of an earlier worker; it does not wait for that
			// worker to end.
			mThread.interrupt();
		}
		mThread = new Thread(
			new Runnable() {
				/**
				 * APIの結果、Internal Server Error時のダイアログ
				 */
				private void showApiErrorDialog(final WelvilinAPIResp resp) {
					// The worker thread cannot touch views, so the dialog is built and shown on
					// the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							AlertDialog.Builder builder = new AlertDialog.Builder(SignUp.this);
							builder
								.setMessage(resp.error)
								.setCancelable(false)
								.setPositiveButton(getString(R.string.ok),
									new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												return;
											}
									});
								
							AlertDialog alert = builder.create();
							alert.show();
						}
					});
				}

				/**
				 * APIの結果、API OK時の表示
				 */
				private void showApiOkMsg(final WelvilinAPIResp resp) {
					// APIメッセージを表示
					final CharSequence msg = resp.info;
					// resp.info is read into msg before posting, so the toast shows the text the
					// reply held at that moment.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SignUp.this, msg, Toast.LENGTH_LONG).show();
						}
					});
				}

				/*
				 * ファイアエスープバイパスモードであるかどうか取得
				 */
				private boolean getFirewallBypassMode() {
					boolean firewall_bypass_mode = false;
					// When getApplication() gives null the mode falls back to false; otherwise it
					// comes from the MainFirewallBypass singleton.
					MainApplication appState = ((MainApplication) getApplication());
					if (appState != null) {
						firewall_bypass_mode = MainFirewallBypass.getInstance().getMode();
					}
					return firewall_bypass_mode;
				}

				/*
				 * ファイアエスープバイパスのIP:ポート情報を取得
				 */
				private String getFirewallBypassHostPort() {
					// No bypass proxy in this version: MainFirewallBypass renames the API domain instead.
					return null;
				}

				/**
				 * APIに接続
				 */
				private WelvilinAPIResp send() throws Exception {
					//  公式APIサーバに接続
					WelvilinAPI mudapi = new WelvilinAPI(getApplicationContext(), getFirewallBypassMode(), getFirewallBypassHostPort());
					mudapi.signup(mUsername.getText().toString(), mPassword.getText().toString(), mEmail.getText().toString());
					// The reply is read from the same WelvilinAPI instance that made the signup
					// call and is typed as WelvilinAPIResp.
					return (WelvilinAPIResp) mudapi.getJSONObject(WelvilinAPIResp.class);
				}

				/**
				 * メインの画面に遷移
				 */
				private void changeToMainView() {
					String ns = getPackageName();
					// The extra keys carry the package name as a prefix, so for package
					// net.welvilin.vpn the username key is "net.welvilin.vpn.USERNAME". Main has to
					// read the same keys.
					Intent intent = new Intent(SignUp.this, Main.class)
						.putExtra(ns + '.' + "USERNAME", mUsername.getText().toString())
						.putExtra(ns + '.' + "PASSWORD", mPassword.getText().toString())
						.putExtra(ns + '.' + "AUTOLOGIN", false);       
					// This runs on the worker thread, and SignUp is not finished here, so it stays
					// behind Main.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					SignUp.this.startActivity(intent);
				}

				/**
				 * スレッド メインルーチン
				 */
				@Override
				public void run() {

					try {
						WelvilinAPIResp resp = send();

						// 200 opens Main; any other status shows the server's error.
						if (resp.status == 200) {
							showApiOkMsg(resp);
							// On success the button stays disabled, and the progress dialog is
							// closed at the end of run.
							changeToMainView();
						} else {
							// This branch returns early, so it closes the dialog itself instead of
							// reaching the dismiss at the end.
							ringProgressDialog.dismiss();
							runOnUiThread(new Runnable() {
								public void run() {
									mSignUpButton.setEnabled(true);
								}
							});
							showApiErrorDialog(resp);
							return;
						}
					} catch (final Exception e) {
						// An exception from the request or the parsing is logged and shown, and the
						// button is enabled again. The dialog is still dismissed below.
						LogE("MUDEXP_00012: Got " + e.toString(), e);
						runOnUiThread(new Runnable() {
							public void run() {
								mSignUpButton.setEnabled(true);
								Toast.makeText(SignUp.this, getString(R.string.signup_failed, e.getMessage()), Toast.LENGTH_LONG).show();
							}
						});
					}

					// This is reached after status 200 and after an exception, and it is called
					// from the worker thread.
					ringProgressDialog.dismiss();
				}
			});
		mThread.start();
	}

	/**
	 * SignUp画面作成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.signup);

		TextView tv = findViewById(R.id.signup_agreement);
		tv.setText(Html.fromHtml(getString(R.string.agreement)));
		// LinkMovementMethod makes the links in the agreement HTML respond to taps.
		tv.setMovementMethod(LinkMovementMethod.getInstance());

		mUsername = findViewById(R.id.username);
		mPassword = findViewById(R.id.password);
		mEmail = findViewById(R.id.email);
		
		mSignUpButton = findViewById(R.id.signup);
		mSignUpButton.setOnClickListener(this);

		// パスワードの表示/非表示の切替処理
		((CheckBox)findViewById(R.id.show_password)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					// パスワードを表示させる
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					// パスワードを非表示にする
					mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}}
		);
	}

	@Override
	public void onDestroy() {
		// This interrupts any running sign-up worker and drops the reference, so a later onClick
		// starts from a null mThread.
		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		super.onDestroy();
	}

	/**
	 * 情報メッセージの表示
	 */
	public void LogI(String msg) {
		// Log calls go through the MainLogger singleton and are skipped when getApplication()
		// returns null.
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			MainLogger.getInstance().i(msg);
		}
	}

	/**
	 * エラーメッセージの表示
	 */
	public void LogE(String msg, Throwable tr) {
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			MainLogger.getInstance().e(msg, tr);
		}
	}

	public void LogW(String msg) {
		MainApplication appState = ((MainApplication) getApplication());
		if (appState != null) {
			MainLogger.getInstance().w(msg);
		}
	}
}
