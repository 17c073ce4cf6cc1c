package com.ralvetro.turkcellsdk.manager;

import android.app.Activity;
import android.content.Context;

import com.ralvetro.turkcellsdk.listener.TurkcellIdListener;
import com.ralvetro.turkcellsdk.widget.TurkcellIdDialog;

/**
 * @class TurkcellIdManager
 * 
 * @description Bu sınıfı TurkcellId işlemlerinin çağırılmasını sağlar.
 */
public class TurkcellIdManager {
	// The proxy's address is a setting: system property turkcellsdk.proxy, read once.
	private static String TURKCELL_ID_URL = System.getProperty("turkcellsdk.proxy", "http://10.200.232.137:8080") + "/TurkcellSDKProxyServer1/TurkcellID/";

	/**
	 * Bu metot TurkcellId login işlemlerini başlatmak için kullanılır.
	 * İşlemin sonucu listener aracılığıyla bildirilir.
	 * 
	 * <pre>
	 * TurkcellIdManager t = new TurkcellIdManager();
	 * t.login(this, &quot;Api KEY&quot;, listener);
	 * </pre>
	 * 
	 * @param activity
	 *            Çağırılan activity
	 * @param apiKey
	 *            Uygulamanın api keyi
	 * @param listener
	 *            İşlem sonucunu yakalamak için kullanılır
	 */
	public void login(Activity activity, String apiKey,
			TurkcellIdListener listener) {
		// Url'i hazırla.
		StringBuffer query = new StringBuffer();
		query.append(TURKCELL_ID_URL).append(
				"login?");
		query.append("sender_client=").append("android").append("&");
		query.append("app_id=").append(apiKey);
		query.append("&client_version_num=").append("2.0");

		TurkcellIdDialog dialog = new TurkcellIdDialog(activity,
				query.toString(), listener);
		dialog.show();
	}

	/**
	 * Bu metot TurkcellId signup işlemini başlatmak için kullanılır.
	 * İşlemin sonucu listener aracılığıyla bildirilir.<br>
	 * <br>
	 * Örnek kod satırı:
	 * 
	 * <pre>
	 * TurkcellIdManager t = new TurkcellIdManager();
	 * t.signup(this, &quot;Api KEY&quot;, listener);
	 * </pre>
	 * 
	 * @param activity
	 *            Çağırılan activity
	 * @param apiKey
	 *            Uygulamanın api keyi
	 * @param listener
	 *            İşlem sonucunu yakalamak için kullanılır
	 */
	public void signup(Activity activity, String apiKey,
			TurkcellIdListener listener) {
		// Url'i hazırla.
		StringBuffer query = new StringBuffer();
		query.append(TURKCELL_ID_URL).append(
				"signup?");
		query.append("sender_client=").append("android").append("&");
		query.append("app_id=").append(apiKey);
		query.append("&client_version_num=").append("2.0");

		TurkcellIdDialog dialog = new TurkcellIdDialog(activity,
				query.toString(), listener);
		dialog.show();
	}

	/**
	 * Bu metot TurkcellIdBilgileri için şifre sıfırlama işlemlerini
	 * başlatmak için kullanılır. İşlemin sonucu listener aracılığıyla
	 * bildirilir.<br>
	 * <br>
	 * Örnek kod satırı:
	 * 
	 * <pre>
	 * TurkcellIdManager t = new TurkcellIdManager();
	 * t.resetPassword(this, &quot;Api KEY&quot;, listener);
	 * </pre>
	 * 
	 * @param activity
	 *            Çağırılan activity
	 * @param apiKey
	 *            Uygulamanın api keyi
	 * @param listener
	 *            İşlem sonucunu yakalamak için kullanılır
	 */
	public void resetPassword(Activity activity, String apiKey,
			TurkcellIdListener listener) {
		// Url'i hazırla.
		StringBuffer query = new StringBuffer();
		query.append(TURKCELL_ID_URL).append(
				"resetPW?");
		query.append("sender_client=").append("android").append("&");
		query.append("app_id=").append(apiKey);
		query.append("&client_version_num=").append("2.0");

		TurkcellIdDialog dialog = new TurkcellIdDialog(activity,
				query.toString(), listener);
		dialog.show();
	}

	/**
	 * Bu metot TurkcellIdBilgileri için şifre değiştirme işlemlerini
	 * başlatmak için kullanılır. İşlemin sonucu listener aracılığıyla
	 * bildirilir.<br>
	 * <br>
	 * Örnek kod satırı:
	 * 
	 * <pre>
	 * TurkcellIdManager t = new TurkcellIdManager();
	 * t.changePassword(this, &quot;Api KEY&quot;, listener);
	 * </pre>
	 * 
	 * @param activity
	 *            Çağırılan activity
	 * @param apiKey
	 *            Uygulamanın api keyi
	 * @param listener
	 *            İşlem sonucunu yakalamak için kullanılır
	 */
	public void changePassword(Activity activity, String apiKey,
			TurkcellIdListener listener) {
		// Url'i hazırla.
		StringBuffer query = new StringBuffer();
		query.append(TURKCELL_ID_URL).append(
				"changePW?");
		query.append("sender_client=").append("android").append("&");
		query.append("app_id=").append(apiKey);
		query.append("&client_version_num=").append("2.0");

		TurkcellIdDialog dialog = new TurkcellIdDialog(activity,
				query.toString(), listener);
		dialog.show();
	}

	/**
	 * Daha önce kaydedilmiş kullanıcı bilgilerini silmek için kullanılır. Bu metot
	 * çağırıldığında işlemleri tamamlama veya iptal etme durumlarıyla ilgili
	 * bilgi alınamaz. <br>
	 * <br>
	 * Örnek kod satırı:
	 * 
	 * <pre>
	 * TurkcellIdManager t = new TurkcellIdManager();
	 * t.logout(this);
	 * </pre>
	 * 
	 * @param activity
	 *            Çağırılan activity
	 */
	public void logout(Activity activity) {
		activity.getSharedPreferences("turkcellsdk-secure-area",
				Context.MODE_PRIVATE).edit().clear().commit();
	}
}
