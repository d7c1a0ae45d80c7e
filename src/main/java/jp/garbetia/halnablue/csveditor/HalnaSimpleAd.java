/*
 * A FrameLayout host for an AdMob banner that stays GONE until loadAd is called. loadAd replaces
 * any previous AdView with a new smart banner, requests an ad built by buildAdRequest and fades
 * the host in; destroy hides it again. buildAdRequest registers test devices and requests
 * non-personalized ads in the EEA or an unknown location unless consent is personalized. The
 * latest loaded AdView is also held in a static weak reference, so reloadSharedAd can reload it
 * from anywhere without keeping it alive.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HalnaSimpleAd extends FrameLayout {

	private Context	context;

	private final String adMobId;

	private AdView adView = null;

	private int adState = 0;
	private final int statusUnknown = 0;
	private final int statusNonPersonalized = 1;
	private final int statusPersonalized = 2;
	private final int statusDefault = statusUnknown;

	/**
	 * Points at the AdView from the most recent loadAd call of any instance. Being weak, it does
	 * not keep that view from being collected.
	 */
	static WeakReference<AdView>	sharedAd;

	private final String	testAdUnitId = "ca-app-pub-3940256099942544/6300978111";

	private static String[] testDeviceIds = {
		"YOUR_TEST_DEVICE_ID_1",
		"YOUR_TEST_DEVICE_ID_2"};

	public HalnaSimpleAd(Context context) {
		this(context, null);
	}

	public HalnaSimpleAd(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.context = context;

		// 広告ユニットのId
		adMobId = this.context.getResources().getString(R.string.admob_id);

		// 広告を表示しない
		setVisibility(View.GONE);
	}

	/**
	 *	使用する広告リクエストを生成
	 *	@param	context	操作対象コンテキスト
	 *	@return	広告リクエスト
	 */
	public static AdRequest buildAdRequest (Context context) {

		// 広告のリクエスト
		AdRequest.Builder builder = new AdRequest.Builder();

		// テスト用のデバイス
		for (String device: testDeviceIds)
			builder.addTestDevice(device);

		// On a Genymotion device, its hashed id is added as an extra test device.
		if (isGenymotion()) {
			// エミュレータのデバイスIDを追加
			String hashDeviceId = getHashedDeviceId(context);
			if (hashDeviceId != null)
				builder.addTestDevice(hashDeviceId);
		}

		// EEA内または所在地が不明な場合は同意状況を確認する
		boolean nonPersonalized = false;
		ConsentInformation info = ConsentInformation.getInstance(context);
		// Only NON_PERSONALIZED or UNKNOWN consent in the EEA or an unknown location selects
		// non-personalized ads. Outside that, or with PERSONALIZED consent, a plain request is
		// built.
		if (info.isRequestLocationInEeaOrUnknown()) {
			ConsentStatus status = info.getConsentStatus();
			switch (status) {
				case NON_PERSONALIZED:   nonPersonalized = true;	break;
				case UNKNOWN:   nonPersonalized = true;	break;
			}
		}

		// パーソナライズ
		AdRequest request;
		if (nonPersonalized) {
			// 非パーソナライズ広告をリクエストする
			Bundle bundle = new Bundle();
			// "npa" set to "1" in the AdMob network extras asks for non-personalized ads.
			bundle.putString("npa", "1");
			request = builder
				.addNetworkExtrasBundle(AdMobAdapter.class, bundle)
				.build();
			System.out.println("admob_no_personalized");
		} else {
			request = builder.build();
			System.out.println("admob_personalized");
		}
		return(request);
	}

	/**
	 *	端末情報からデバイスIDを取得する。
	 *	@param	context	取得対象コンテキスト。
	 *	@return	デバイスID
	 */
	private static String getHashedDeviceId(Context context) {

		if (context == null)
			return null;

		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String deviceId;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(androidId.getBytes(), 0, androidId.length());
			byte[] digest = messageDigest.digest();
			// BigInteger with signum 1 reads the MD5 digest as positive, and %032X pads it to 32
			// uppercase hex digits. For example, a digest beginning with byte 0x0A gives "0A…"
			// rather than dropping the leading zero.
			deviceId = String.format("%032X", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			deviceId = androidId.substring(0, 32);
		}
		return (deviceId);
	}

	/**
	 *	共通の広告を更新する
	 */
	public static void reloadSharedAd () {

		// Does nothing before any loadAd has run, or after the AdView has been collected.
		if (sharedAd == null)
			return;
		AdView refAd = sharedAd.get();
		if (refAd == null)
			return;

		// 広告のリクエスト
		AdRequest adRequest = HalnaSimpleAd.buildAdRequest(refAd.getContext());

		// 広告を読み込む (Load an ad)
		refAd.loadAd(adRequest);
	}

	/**
	 *	現在の端末がGenymotionかどうか
	 *	@return true:Genymotion false:それ以外
	 */
	public static boolean isGenymotion () {

		String manufacturer = Build.MANUFACTURER;
		return (manufacturer.equalsIgnoreCase("Genymotion"));
	}

	/**
	 *	広告を読み込む
	 */
	public void loadAd () {

		// 子要素を抹殺する
		if (adView != null) {
			// The previous banner is destroyed and all children are removed, so this host only
			// ever holds one AdView.
			adView.destroy();
		}
		removeAllViews();

		//固有のAdViewを生成
		adView = new AdView(context.getApplicationContext());
		adView.setAdSize(AdSize.SMART_BANNER);
		adView.setAdUnitId(adMobId);

		// 広告のリクエスト
		AdRequest adRequest = buildAdRequest(context);

		// 広告を読み込む (Load an ad)
		adView.loadAd(adRequest);

		//子要素に追加
		addView(adView);

		sharedAd = new WeakReference<>(adView);

		setVisibility(View.VISIBLE);
		// Fades from transparent to opaque over 5000 ms, and fillAfter keeps the final alpha.
		AlphaAnimation	fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(5000);
		fadeIn.setFillAfter(true);
		startAnimation(fadeIn);
	}


	/**
	 *	広告を一時停止する
	 */
	public void pause() {

		if (adView != null)	adView.pause();
	}


	/**
	 *	広告を再開する
	 */
	public void resume() {

		if (adView != null)	adView.resume();
	}

	/**
	 *	AdViewで保持するリソースの解放
	 */
	public void destroy () {

		if (adView != null) {
			adView.destroy();
		}
		// Clearing the fade undoes fillAfter. Nulling adView makes pause and resume no-ops until
		// the next loadAd.
		clearAnimation();
		setVisibility(View.GONE);
		adView = null;
	}

}
