/*
 * Shows an emergency-report screen from which the user can dial the emergency number or open the
 * messaging app with a prefilled SMS. The SMS carries a report type, an editable help text and the
 * phone's latest coordinates. onCreate sizes the top bar and content area from the visible screen
 * height, builds the content views in code, starts location tracking and then shows a notice
 * dialog. The dialog's neutral button lets the user pick a report type, stored in msg, while
 * location callbacks keep lat and longt current; the send button reads all three when tapped.
 * onDestroy stops the location updates that were registered with this activity as listener.
 */
package com.galvonex.lab.ar;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.lab.ar.context.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
public class SenderSMS extends Activity implements LocationListener {

	private LinearLayout customLinLayTopBar, contentLinLay;
	private Button customLeftBtn, customRightBtn;
	private TextView customTopCenterTxt, locationTxt;
	private DisplayMetrics dm;
	private LinearLayout.LayoutParams linLayPar;
	private ImageView logoImg;
	/**
	 * itemWi is the full screen width; remainderHe ends as the content-area height that each child
	 * view takes a fraction of.
	 */
	private int itemWi, itemHe, visibleHe, remainderHe;
	private Resources res;
	private boolean thread_running = true;
	private SharedPreferences sp;
	
	// 位置
	private LocationManager lms;
	private String bestProvider;
	/**
	 * These stay 0 until a fix arrives, so a message sent before any fix reports the coordinates
	 * 0.0 0.0.
	 */
	private double lat = 0, longt = 0;
	
	// 回報種類
	private String msg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sendersms);

		res = getResources();

		customLinLayTopBar = (LinearLayout) findViewById(R.id.customLinLayTopBar);
		customTopCenterTxt = (TextView) findViewById(R.id.customTopCenterTxt);
		customLeftBtn = (Button) findViewById(R.id.customLeftBtn);
		customRightBtn = (Button) findViewById(R.id.customRightBtn);
		contentLinLay = (LinearLayout) findViewById(R.id.contentLinLay);

		dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		uiStyle();

		customTopCenterTxt.setText("SOS緊急報案");

		final TextView infoTxt = new TextView(this);
		// Child heights are fractions of remainderHe (0.25, 0.35, 0.1 and 0.3, totalling 1.0), and
		// each view also gets a 10dp top margin scaled by density.
		linLayPar = new LinearLayout.LayoutParams((int) (itemWi * 0.9), (int)(remainderHe * 0.25f));
		linLayPar.topMargin = (int) (dm.density * 10);
		infoTxt.setTextColor(getResources().getColor(android.R.color.black));
		infoTxt.setLayoutParams(linLayPar);
		infoTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		infoTxt.setText("只需按一鍵，當你在危險時可利用簡訊傳至本局簡訊報案電話(0911511907)報案，傳送您的手機座標位置及求救訊息。");

		final EditText editTxt = new EditText(this);
		linLayPar = new LinearLayout.LayoutParams((int) (itemWi * 0.9), (int)(remainderHe * 0.35f));
		linLayPar.topMargin = (int) (dm.density * 10);
		editTxt.setLayoutParams(linLayPar);
		editTxt.setGravity(Gravity.LEFT);
		editTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		editTxt.setText("求救！我是○○○，男（女），○○歲，受傷（受困）了，請救我！");
		
		ImageView send = new ImageView(this);
		linLayPar = new LinearLayout.LayoutParams((int) (itemWi * 0.7), (int)(remainderHe * 0.1f));
		linLayPar.topMargin = (int) (dm.density * 10);
		send.setLayoutParams(linLayPar);
		send.setScaleType(ImageView.ScaleType.FIT_CENTER);
		send.setImageResource(R.drawable.button_bg);
		
		locationTxt = new TextView(this);
		linLayPar = new LinearLayout.LayoutParams((int) (itemWi * 0.7), (int)(remainderHe * 0.3f));
		linLayPar.topMargin = (int) (dm.density * 10);
		locationTxt.setLayoutParams(linLayPar);
		locationTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		locationTxt.setTextColor(getResources().getColor(android.R.color.black));
		
		contentLinLay.addView(infoTxt);
		contentLinLay.addView(editTxt);
		contentLinLay.addView(send);
		contentLinLay.addView(locationTxt);
		
		// Tracking starts during onCreate, so a last known fix can fill locationTxt before the
		// notice dialog appears.
		location_listener();
		
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("smsto:0911511907");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				// The body is assembled at tap time, so it uses whatever report type, edited text
				// and coordinates hold at that moment; ACTION_SENDTO only opens the messaging app,
				// and the user still sends the message there.
				it.putExtra("sms_body", "(" + msg + ")" + editTxt.getText().toString() + "目前座標：" + lat + " " + longt);
				startActivity(it);
			}
		});
		
		aboutDialog();
	}

	/**
	 * 設定頂端bar
	 */
	private void uiStyle() {
		// ------ 螢幕尺寸 ------
		drawVisibleHeight(this);
		// drawVisibleHeight must run first because getStatusBarHeightPixels reads visibleHe; the
		// two subtractions cancel out, so remainderHe starts equal to the visible frame height.
		remainderHe = getVisibleHeight(this);
		itemWi = dm.widthPixels;
		itemHe = (int) (46.125f * dm.density);
		linLayPar = new LinearLayout.LayoutParams(itemWi, itemHe);
		customLinLayTopBar.setLayoutParams(linLayPar);
		customLinLayTopBar.setBackgroundResource(R.drawable.title_bg);
		
		// Takes the top bar height off and adds back one dp; for example, a visible height of 1200
		// at density 2 gives 1200 - 92.25 + 2 = 1109.75, which truncates to 1109.
		remainderHe = (int) (remainderHe - 46.125f * dm.density + 1 * dm.density);
		linLayPar = new LinearLayout.LayoutParams(itemWi, remainderHe);
		contentLinLay.setLayoutParams(linLayPar);
		contentLinLay.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public int drawVisibleHeight(Activity aty) {
		Rect drawRect = new Rect();
		aty.getWindow().getDecorView().getWindowVisibleDisplayFrame(drawRect);
		visibleHe = Math.abs(drawRect.top - drawRect.bottom);
		return visibleHe;
	}

	public int getVisibleHeight(Activity aty) {
		// heightPixels - (heightPixels - visibleHe) reduces to visibleHe, the height measured by
		// the last drawVisibleHeight call.
		return getHeightPixels(aty, false) - getStatusBarHeightPixels(aty);
	}

	public int getStatusBarHeightPixels(Activity aty) {
		return getHeightPixels(aty, false) - visibleHe;
	}

	public int getHeightPixels(Activity aty, boolean absHeight) {
		DisplayMetrics dm = getDisplayMetrics(aty);
		int widthPixels = dm.widthPixels;
		int heightPixels = dm.heightPixels;
		if (absHeight) {
			// Not reached from this class, which only passes false.
			heightPixels = getAbsHeight(widthPixels, heightPixels);
		}

		return heightPixels;
	}

	public DisplayMetrics getDisplayMetrics(Activity aty) {
		DisplayMetrics dm = new DisplayMetrics();
		aty.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	public int getAbsHeight(int widthPixels, int heightPixels) {
		// Integer division is below 1 only when the width is smaller than the height, so the
		// longer side is returned: 720/1280 is 0 and gives 1280, while 1280/720 is 1 and gives
		// 1280.
		if (widthPixels / heightPixels < 1) {
			return heightPixels;
		} else {
			return widthPixels;
		}
	}
	
	/**
	 * 程式說明
	 */
	private void aboutDialog() {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		String explanation = 
				"1、感謝您下載並使用本App之SOS報案功能，其中包含「撥打119」報案，以及使用「簡訊報案」，" +
				"另系統將回傳智慧型手機GPS座標功能，提供消防局指揮中心執勤人員參考定位，以便即時派遣所需要之人車。\n" +
				"2、本APP應用程式報案視同撥打119報案，如謊報案件，本局將依法追究使用人或電信門號申裝戶之責任，可處" +
				"3000～15000元罰鍰，請謹慎使用。\n" +
				"3、如您並非位於苗栗縣境內，建議您可以直接撥打119較為迅速，另因電信業者基地台位置及訊號問題，" +
				"有可能亦會撥至鄰近縣市消防局的119，各消防局將依案件處理原則受理後，再轉報給案件轄區消防局派員處置。\n";
		ad.setTitle("使用須知與限制申告");
		ad.setMessage(explanation);
		// One listener serves all three dialog buttons and branches on which button was pressed.
		OnClickListener yes = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					Uri uri = Uri.parse("tel:" + "119");
					// ACTION_DIAL only opens the dialer with the number filled in; the user must
					// still place the call.
					Intent it = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(it);
				}
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					finish();
				}
				if (which == DialogInterface.BUTTON_NEUTRAL){
					final String []items={"受傷--救護車","火災--消防車"};
	                AlertDialog.Builder alert=new AlertDialog.Builder(SenderSMS.this);  
	                alert.setTitle("簡訊報案類型");
	                alert.setItems(items, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chosen label becomes the parenthesised prefix of the SMS body
							// built in the send handler.
							msg = items[which];
						}		                	
	                });
	                alert.show();
				}
			}
		};
		ad.setPositiveButton("撥打119", yes);
		ad.setNeutralButton("發送簡訊", yes);
		ad.setNegativeButton("離開", yes);
		ad.show();
	}
	
	public void location_listener(){
		lms = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// If neither provider is enabled, no listener is registered and the coordinates stay at 0.
		if(!lms.isProviderEnabled(LocationManager.GPS_PROVIDER) && !lms.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			Toast.makeText(SenderSMS.this, "請開啟定位服務", Toast.LENGTH_LONG).show();
		}else{
			locationServiceInitial();
		}
	}
	
	private void locationServiceInitial() {  
		Criteria criteria = new Criteria();  
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		// Passing true limits the choice to providers that are currently enabled.
		bestProvider = lms.getBestProvider(criteria, true);
		// The last cached fix, if any, is shown at once instead of waiting for the first callback.
		Location location = lms.getLastKnownLocation(bestProvider);
		getLocation(location);  
		// A minimum time and distance of 0 request every update the provider delivers.
		lms.requestLocationUpdates(bestProvider, 0, 0, this);
	}  
	
	private void getLocation(Location location) {   
		// A null location leaves the previous coordinates in place and only shows a toast.
		if(location != null) {  
			lat = location.getLatitude();
			longt = location.getLongitude();
			locationTxt.setText("目前座標：" + lat + " " + longt);
		} else {  
			Toast.makeText(SenderSMS.this, "無法定位座標", Toast.LENGTH_LONG).show();
		}  
	}  
	
	@Override
	public void onLocationChanged(Location location) {
		// Each callback overwrites lat and longt and refreshes the on-screen coordinate text.
		getLocation(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	protected void onDestroy() {
		if (lms != null) {
			// Unregisters this activity so the manager stops sending callbacks to it after it is
			// destroyed.
			lms.removeUpdates(this);
		}
		super.onDestroy();
	}
}
