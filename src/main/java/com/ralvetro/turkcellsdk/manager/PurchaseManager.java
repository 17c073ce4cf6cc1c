package com.ralvetro.turkcellsdk.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralvetro.turkcellsdk.exception.BadHttpResponse;
import com.ralvetro.turkcellsdk.exception.SdkException;
import com.ralvetro.turkcellsdk.listener.PurchaseListener;
import com.ralvetro.turkcellsdk.model.Asset;
import com.ralvetro.turkcellsdk.util.HttpCall;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class  PurchaseManager
 * 
 * 
 * @description
 *    Bu sınıfı in-app purchase (uygulama içi satın alma) işlemlerinin çağırılmasını sağlar.
 * 	  <br/><br/>
 * 
 *    In-app purchase işlemlerini yapabilmek için bu sınıfı kullanın. Bu sınıfın tek bir örneği
 *    {@link #newInstance()} ile oluşturulur ve paylaşılır.<br/>
 * 
 */
public class PurchaseManager {
    
	//Singleton design pattern.
	private static PurchaseManager instance = null;
	
	//Api URL adresi. The proxy's address is a setting: system property turkcellsdk.proxy, read once.
	private String PROXY_API_URL = System.getProperty("turkcellsdk.proxy", "http://10.200.232.137:8080") + "/TurkcellSDKProxyServer1/InAppPurchase/";
	
	private HttpCall httpCall = null;
	
	/**
	 * PurchaseManager class yapıcı metodu. Bu metot Singleton design pattern uyarınca private tanımlanır.
	 * 
	 * 
	 * 
	 */
	private PurchaseManager(){
		this.httpCall = new HttpCall();
	}
	
	/**
	 * Bu metot sınıfın tek bir oluşumunu(instance) alınmasını ya da oluşturulmasını sağlar.
	 * İlgili metot ile uygulama içindeki tüm activity'ler aynı PurchaseManager sınıfını paylaşılırlar.
	 * <br/><br/>
	 * <pre>
	 * try {
	 *	  PurchaseManager purchaseManager = PurchaseManager.newInstance();
	 * } catch (Exception e) {
	 *	  Logger.error(e.getMessage());
	 * }
	 * </pre>
	 * 
	 * @return Geriye PurchaseManager.instance üretir.
	 * @throws Exception
	 */
	public static PurchaseManager newInstance() throws Exception{
		if (instance == null) {
			instance = new PurchaseManager();
		}
		return instance;
	}
	
	//
	// Json response'u Asset'e çeviren metot.
	//
	private Asset parseAsset(JSONObject jsonAsset) throws JSONException {
		Asset asset = new Asset();
		asset.setImageUrl(jsonAsset.getString("iL"));
		asset.setName(jsonAsset.getString("n"));
		asset.setType(jsonAsset.getString("t"));
		asset.setPrice(jsonAsset.getString("p"));
		asset.setGuid(jsonAsset.getString("g"));
		return asset;
	}
	
	/**
	 * Bu metot uygulamaya ait satın alınabilir assetlerin listesinin çekilmesini sağlar. 
	 * Uygulamanızın metadata'sında belirtilen API KEY değerini parametre olarak giriniz.<br/><br/>
	 * 
	 * <pre>
	 * PurchaseManager purchaseManager;
	 * Asset assets[];
	 * 
	 * try {
	 *     purchaseManager = PurchaseManager.newInstance();
	 *     assets = purchaseManager.getAssetList("//API_KEY");
	 * } catch (Exception err) {
	 * }
	 * </pre>
	 * @param apiKey Uygulamanızın metadata'sında belirtilen API KEY değeri.
	 * 
	 * @return Geriye uygulamaya ait satın alınabilir assetlerin listesini dönüştürür. Aksi durumda {@link SdkException} fırlatılır.
	 * @throws {@link SdkException}
	 */
    public Asset[] getAssetList(String apiKey) throws SdkException {
		try {
			//URL'i hazırla.
			StringBuffer query = new StringBuffer();
			query.append(PROXY_API_URL).append("GetAssetsList?");
			query.append("appId=").append(apiKey);
			query.append("&client_version_num=").append("2.0");
			
			//URL'e git ve response al.
			String response = this.httpCall.call(query.toString());
			JSONObject jsonObject = new JSONObject(response);
			
            //JSON içindeki errorCode değerine bak.
            if (jsonObject.getInt("errorCode") != 0)
                throw new SdkException(jsonObject.getInt("errorCode"), jsonObject.getString("errorMsg"));

            //Uygulamaya ait uygulama içi satın alma listesini çek.
            jsonObject = jsonObject.getJSONObject("remoteData");
            //Jsondan başarılı bir cevap gelmediğinde hata fırlat.
            if (!jsonObject.getString("e").equals("0"))
            	throw new SdkException(Integer.parseInt(jsonObject.getString("e")), jsonObject.getString("r"));
            JSONArray arrJsonAsset = jsonObject.getJSONArray("A");
                
            //jsondan dizi çek.
            int assetCount = arrJsonAsset.length();
            Asset[] assets = new Asset[assetCount];
            try{
                for (int i=0; i<assetCount; i++){
                	//Asset'i çek.
                    JSONObject jsonAsset = (JSONObject)arrJsonAsset.getJSONObject(i);
                    assets[i] = (Asset) parseAsset(jsonAsset);
                }
			}catch(JSONException err){
				throw new SdkException(err);
			}
            return assets;
		} catch (JSONException err) {
			throw new SdkException(err);
		} catch (IOException err) {
			throw new SdkException(err);
		} catch (BadHttpResponse err) {
			throw new SdkException(err);
		} catch (SdkException err) {
			throw err;
		}
	}
	
	/**
	 * Bu metot seçilen assetin detaylarını çeker.
	 * 
	 * <pre>
	 * PurchaseManager purchaseManager;
	 * Asset asset;
	 * Asset assetInfo;
	 * 
	 * try {
	 *     purchaseManager = PurchaseManager.newInstance();
	 *     asset = purchaseManager.getAssetList("apiKey")[0];
	 *     assetInfo = purchaseManager.getAssetInfo("//API_KEY", asset.getGuid());
	 * } catch (Exception err) {
	 *     err.printStackTrace();
	 * }
	 * </pre>
	 * 
	 * @param apiKey Uygulamanızın metadata'sında belirtilen API KEY değeri.
	 * @param assetGuid Assetin uniqe değerini tutan guid değeri.
	 * @return Geriye ilgili assetin detaylarını dönüştürür. Aksi durumda {@link SdkException} fırlatılır. 
	 * @see com.ralvetro.turkcellsdk.model.Asset
	 */
	public Asset getAssetInfo(String apiKey, String assetGuid) throws SdkException {
		JSONObject jsonObject;
		JSONObject jsonAsset;
		Asset asset;
		
		try{
			//URL'i hazırla.
			StringBuffer query = new StringBuffer();
			query.append(PROXY_API_URL).append("GetAssetInfo?");
			query.append("appId=").append(apiKey).append("&");
			query.append("assetGuid=").append(assetGuid);
			query.append("&client_version_num=").append("2.0");
			
			//Url'e git ve response al.
			String response = this.httpCall.call(query.toString());
			jsonObject = new JSONObject(response);
			
			//Assetin detaylarını çek.
			if (jsonObject.getInt("errorCode") != 0)
				throw new SdkException(jsonObject.getInt("errorCode"), jsonObject.getString("errorMsg"));
			
			jsonAsset = jsonObject.getJSONObject("remoteData");
            //Jsondan başarılı bir cevap gelmediğinde hata fırlat.
            if (!jsonAsset.getString("e").equals("0"))
            	throw new SdkException(Integer.parseInt(jsonAsset.getString("e")), jsonAsset.getString("r"));
			
			asset = (Asset) parseAsset(jsonAsset);
		
		}catch(JSONException err){
			throw new SdkException(err);
		}catch(IOException err){
			throw new SdkException(err);
		}catch (BadHttpResponse err) {
			throw new SdkException(err);
		}
		
		return asset;
	}
	
	//
    // Captcha'yı çeken metot.
    //
	private Bitmap getCaptcha() throws SdkException {
		Bitmap bitmap;
		
		try{
			//Url'i hazırla.
			StringBuffer query = new StringBuffer();
			query.append(PROXY_API_URL).append("GetCaptcha");
			
            bitmap = this.httpCall.callImage(query.toString());
		}catch(Exception err){
			throw new SdkException(err);
		}
		
		return bitmap;
	}
	
	//
	// Assetin resmini çeken metot.
	//
	private Bitmap getAssetImage(String imageUrl) throws SdkException {
	    Bitmap bmp = null;
		int nbTry = 0;
		BufferedInputStream bis = null;

		try {
			URL url = new URL(imageUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			String method = "GET";
			urlConnection.setRequestMethod(method);

			int responseCode = urlConnection.getResponseCode();
			if (responseCode == 200) {
				bis = new BufferedInputStream(url.openConnection().getInputStream());
				bmp = BitmapFactory.decodeStream(bis);
				return bmp;
			}else if ( nbTry == 0 ) {
				return null;
			}
				
		}catch(Exception err){
		}finally{
			if (bis != null){
				try {
					bis.close();
				}
				catch (Exception err){
				}
			}
		}
		return bmp;
	}
	
	//
	// Uygulama içi satın almanın tamamlanması için uzak sistemde loglama işlemlerini yapar.
	//
	private void logAssetActivation(String assetGuid, String captchaString) throws SdkException{
		JSONObject jsonObject;
		
		try {
             //URL'i hazırla.
            StringBuffer query = new StringBuffer();
			query.append(PROXY_API_URL).append("LogAssetActivation?");
			query.append("assetGuid=").append(assetGuid).append("&");
			query.append("captcha=").append(URLEncoder.encode(captchaString, "UTF-8"));
			query.append("&client_version_num=").append("2.0");
			
			//Url'e git ve sonucu gelene dek bekle.
			String response = this.httpCall.call(query.toString());
			jsonObject = new JSONObject(response);
            if (jsonObject.getInt("errorCode") != 0)
                throw new SdkException(jsonObject.getInt("errorCode"), jsonObject.getString("errorMsg"));

            jsonObject = jsonObject.getJSONObject("remoteData");
            //Jsondan başarılı bir cevap gelmediğinde hata fırlat.
            if (!jsonObject.getString("e").equals("0"))
            	throw new SdkException(Integer.parseInt(jsonObject.getString("e")), jsonObject.getString("r"));
		} catch (JSONException err) {
			throw new SdkException(err);
		}catch(IOException err){
			throw new SdkException(err);
		}catch (BadHttpResponse err) {
			throw new SdkException(err);
		}
	}
	
	//
    // Satın alma işlemi için view'ı oluşturan metot.
    //
	private View createPurchaseContent(final Asset asset, final Activity activity, final PurchaseListener purchaseListener, 
			                           Bitmap assetBitmap, Bitmap captchaBitmap){
		//Orta Layout
    	RelativeLayout masterLayout = new RelativeLayout(activity);
		RelativeLayout layout = new RelativeLayout(activity);
		RelativeLayout.LayoutParams layoutParams = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.leftMargin = 4;
		layoutParams.rightMargin = 4;
		layout.setLayoutParams(layoutParams);
		masterLayout.addView(layout);
		
		//Asset bilgilerini gösteren bitmap image oluşturma.
        ImageView assetImageView = new ImageView(activity);
        assetImageView.setId(1001);
        try{
        	if (assetBitmap != null)
        		assetImageView.setImageBitmap(assetBitmap);
        	else
        		assetImageView.setImageResource(android.R.drawable.ic_menu_gallery);
        }catch (Exception e){
        	assetImageView.setImageResource(android.R.drawable.ic_menu_gallery);
        }
        assetImageView.setPadding(4, 4, 4, 4);
        layout.addView(assetImageView);
        
        //Asset ismini gösteren label oluşturma.
		TextView assetNameTextView = new TextView(activity);
		assetNameTextView.setText(asset.getName());
		assetNameTextView.setId(1002);
		RelativeLayout.LayoutParams textLayoutParams = 
			new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, assetImageView.getId());
		layout.addView(assetNameTextView, textLayoutParams);
		
		// Asset fiyatını gösteren label oluşturma.. 
        TextView assetPriceTextView = new TextView(activity);
        assetPriceTextView.setText("Fiyat: "+asset.getPrice());
        assetPriceTextView.setId(1003);
        textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.RIGHT_OF, assetImageView.getId());
        textLayoutParams.addRule(RelativeLayout.BELOW, assetNameTextView.getId());
        layout.addView(assetPriceTextView, textLayoutParams);
		
        //Güvenlik kodunu gösteren label oluşturma.
        TextView captchaTextView = new TextView(activity);
        captchaTextView.setText("Güvenlik Kodu");
        captchaTextView.setId(1004);
        textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.BELOW, assetImageView.getId());
        layout.addView(captchaTextView, textLayoutParams);
        
        //Captcha'yı gösteren bitmap image oluşturma.
        ImageView captchaImageView = new ImageView(activity);
        captchaImageView.setId(1005);
        textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textLayoutParams.addRule(RelativeLayout.BELOW, captchaTextView.getId());
        try{
			captchaImageView.setImageBitmap(captchaBitmap);
		}catch(Exception err){
			err.printStackTrace();
		}
        layout.addView(captchaImageView, textLayoutParams);
        
        //Yeni Captcha oluşturan Update butonu ekleme.
		ImageButton button = new ImageButton(activity);
		button.setId(1006);
		button.setBackgroundResource(android.R.drawable.ic_popup_sync);
		textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.BELOW, captchaTextView.getId());
		textLayoutParams.addRule(RelativeLayout.RIGHT_OF, captchaImageView.getId());
		textLayoutParams.leftMargin = 4;
		layout.addView(button, textLayoutParams);
		
		button.setOnClickListener(new View.OnClickListener(){
			public void onClick(View view){
				try{
				Bitmap captchaImage = getCaptcha();
								
				ImageView imageView = (ImageView) ((RelativeLayout)view.getParent()).findViewById(1005);
				imageView.setImageBitmap(captchaImage);
				}catch(SdkException err){
					purchaseListener.error(err.getMessage());
				}
			}
		});
		
		//Captcha metnini giren label ekleme.
		TextView captchaTextView2 = new TextView(activity);
		captchaTextView2.setText("Güvenlik Kodunu Giriniz");
		captchaTextView2.setId(1007);
		textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.BELOW, captchaImageView.getId());
		layout.addView(captchaTextView2, textLayoutParams);
		
		//Captcha'nın doldurulduğu textview ekleme.
		EditText captchaEditText = new EditText(activity);
		captchaEditText.setSingleLine();
		captchaEditText.setId(1008);
		textLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.BELOW, captchaTextView2.getId());
		layout.addView(captchaEditText, textLayoutParams);
		
		return masterLayout;
	}
	
	/**
	 * Bu metot satın alınacak assetin satın alma islemini yapar. Belirtilen asseti almak istediğinizde kullanıcıya doğrulama adımları sunulur.
	 * Satın alnacak assetin hangi asset olduğunu belirtmek için bir {@link #getAssetList} çağrısı sonucu elde edilen nesneyi ya da 
	 * {@link #getAssetInfo} dan dönen nesneyi kullanın.
	 * 
	 * Bu metot içinde {@link PurchaseListener} sınıfına ait olaylar fırlatılır.
	 * 
	 * <pre>
	 * PurchaseManager purchaseManager;
	 * Asset asset;
	 * Asset assetInfo;
	 * 
	 * try {
	 *     purchaseManager = PurchaseManager.newInstance();
	 *     asset = purchaseManager.getAssetList("//API_KEY")[0];
	 *     assetInfo = purchaseManager.getAssetInfo("//API_KEY", asset.getGuid());
	 *     PurchaseListener listener = new PurchaseListener() {
	 *         
	 *          public void error(String reason) {
	 *          }

	 *          public void cancel() {
	 *          }

	 *          public void success() {
	 *          }
	 *      };
	 *     purchaseManager.buyAsset(assetInfo, activity, listener);
	 * } catch (Exception err) {
	 *     err.printStackTrace();
	 * }
	 * </pre>
	 * 
	 * @param asset Asset nesnesi.
	 * @param activity Bu metodun çalıştırıldığı Activity nesnesi.
	 * @param purchaseListener Satın alma işlemi sonuna ait olayları yakalamak için kullanılır.
	 * 
	 * @throws {@link SdkException}
	 * 
	 * @see com.ralvetro.turkcellsdk.listener.PurchaseListener
	 * @see com.ralvetro.turkcellsdk.exception.SdkException
	 * 
	 */
    public void buyAsset(final Asset asset, final Activity activity, final PurchaseListener purchaseListener) throws SdkException{
    	// Ekran yönünü mevcut yönde sabitle.
    	switch (activity.getResources().getConfiguration().orientation) { 
		  case Configuration.ORIENTATION_PORTRAIT: 
			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		  break; 
	      case Configuration.ORIENTATION_LANDSCAPE: 
			  activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		  break; 
    	} 
	    
        // Dialog oluşturup ekranı bloke et.
		final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "Bekleyiniz...",true);
 
	    //Asset bilgilerini çekmek ya da captchayı çekmek için arkaplan işlemini çalıştır.
	    new AsyncTask<Object, Void, Bitmap[]>(){
			protected Bitmap[] doInBackground(Object... arg) {
				// Asset image bilgilerini ya da captcha bitmap çekme işlemlerini bu metot içinde yapmalıyız.
				Bitmap[] bitmaps = new Bitmap[2];
				try{
			    	bitmaps[0] = (asset.getImageUrl() != null)?getAssetImage(asset.getImageUrl()):null; //Assetin resmini oluştur.
					bitmaps[1] = getCaptcha(); //Captcha'yı oluştur.
				}catch(SdkException err){
					bitmaps = null;
				}
				return bitmaps;
			}
			
			protected void onPostExecute(Bitmap[] bitmaps){
				try{
			    	//Uygulama içine kendi View'ini girerek dialog açma işlemi.
	    			final View view = createPurchaseContent(asset, activity, purchaseListener, bitmaps[0], bitmaps[1]);
	    			bitmaps[0] = null;
	    			bitmaps[1] = null;
			    	
	    			//Dialog Layout çizme işi bitti. Dialog penceresini göster!
	    			final AlertDialog.Builder dailogBuilder = new AlertDialog.Builder(activity);
	    			ScrollView scrollView = new ScrollView(activity); 
	    			scrollView.addView(view); 
	    			scrollView.setHorizontalScrollBarEnabled(false); 
	    			scrollView.setVerticalScrollBarEnabled(false); 
	    			dailogBuilder.setView(scrollView); 
	    			
	    			dailogBuilder.setTitle("Satın Alma İşlemi"); 
	    			dailogBuilder.setCancelable(false); 
	    			
	    			dailogBuilder.setNeutralButton("Tamam", new DialogInterface.OnClickListener() { 
	    				public void onClick(DialogInterface dialog, int id) { 
	    					EditText captchaEditText = (EditText)view.findViewById(1008);
	    					final String captcha = (captchaEditText.getText().toString() != null)?captchaEditText.getText().toString():"";
	    					
	    					//Satın alma işlemi yapmak için arkaplan işlemini çalıştır.
	    				    new AsyncTask<Object, Void, String>(){
	    				    	private ProgressDialog progressDialog;
	    				    	
	    						protected void onPreExecute(){
	    							progressDialog = ProgressDialog.show(activity, "", "Bekleyiniz...",true);
	    						}
	    						
	    						@Override
	    						protected String doInBackground(Object... arg) {
	    							String ex = null;
	    							try{
	    								buyAssetInternal(asset.getGuid(), captcha);
	    							}catch (Exception err) {
	    								ex = err.getMessage();
	    							}
	    							return ex;
	    						}
	    						
	    						protected void onPostExecute(String ex) {
	    							progressDialog.dismiss();
	    							progressDialog = null;

	    							if (ex == null){

	    								//Bilgilendirme dialogu göster.
		    							purchaseListener.success();
		    							final AlertDialog alert = new AlertDialog.Builder(activity).create();
		    							alert.setTitle("Bilgi");
		    							alert.setMessage("İşleminiz başarılı");
		    							alert.setCancelable(false);
		    							alert.setButton("Tamam", new DialogInterface.OnClickListener() {
		    							    public void onClick(DialogInterface dialog, int which) {
		    									new Thread(new Runnable(){
		    										public void run(){
		    											try {
		    												logAssetActivation(asset.getGuid(), captcha);
		    											} catch (Exception err) {
		    											}
		    										}
		    									}).start();
		    								}
		    							});
		    							alert.show();
		    							
	    							}else
	    								purchaseListener.error(ex);
	    						}
	    				    }.execute();
	    				} 
	    			}); 

	    			//İptal butonu tanımlanır.
	    			dailogBuilder.setNegativeButton("İptal", new DialogInterface.OnClickListener() { 
	    				public void onClick(DialogInterface dialog, int whichButton) { 
	    					purchaseListener.cancel(); 
	    				} 
	    			});

	    			//Dialog işlemini başlat!
	    			progressDialog.dismiss();
	    			dailogBuilder.show();
				}catch(Exception err){
					progressDialog.dismiss();
    				purchaseListener.error(err.getMessage());
				}
			}
    	}.execute();
    }
	
	//
	// BuyAsset metot.
	//
    private void buyAssetInternal(String assetGuid, String captchaString) throws Exception{
		JSONObject jsonObject;
		
		//Url'i hazırlar.
		StringBuffer query = new StringBuffer();
		query.append(PROXY_API_URL).append("BuyAsset?");
		query.append("assetGuid=").append(assetGuid).append("&");
		query.append("captcha=").append(URLEncoder.encode(captchaString, "UTF-8"));
		query.append("&client_version_num=").append("2.0");
		
		//Url'e git ve response al.
		String response = this.httpCall.call(query.toString());
		jsonObject = new JSONObject(response);
        if (jsonObject.getInt("errorCode") != 0)
            throw new SdkException(jsonObject.getInt("errorCode"), jsonObject.getString("errorMsg"));

        //Jsondan başarılı bir cevap gelmediğinde hata fırlat.
        jsonObject = jsonObject.getJSONObject("remoteData");
        if (!jsonObject.getString("e").equals("0"))
        	throw new SdkException(Integer.parseInt(jsonObject.getString("e")), jsonObject.getString("r"));
    }
    
    /**
     * Bu metot sınıfın kullandığı HTTP bağlantı kaynaklarını serbest bırakmak için kullanılır.
     * 
     */
    public void release(){
    	if (this.httpCall != null) {
    		this.httpCall.shutdown();
    		this.httpCall = null;
    	}
    }
}
