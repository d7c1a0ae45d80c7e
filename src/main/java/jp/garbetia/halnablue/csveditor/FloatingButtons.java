/*
 * A panel of three action buttons that slides in from the right edge when the show button is
 * tapped and slides back out when the hide button is tapped. Taps on action buttons are reported
 * to a ButtonListener as the numbers 1 to 3, and getButton maps the same numbers back to the
 * buttons. buttonsShown is the shared state. It changes only when a slide animation ends or on an
 * instant hide, so isShown stays false while the panel is still sliding in.
 */
package jp.garbetia.halnablue.csveditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

public class FloatingButtons extends RelativeLayout implements View.OnClickListener {

	private View buttonLayout;
	private ImageButton showButton;
	private ImageButton hideButton;
	private ImageButton fullscreenButton;
	private ImageButton rightButton;
	private ImageButton downButton;

	// 表示されているときtrue
	private boolean buttonsShown = false;
	public interface ButtonListener {
		void onButtonSelected (int id);
	};
	private ButtonListener listener = null;

	/**
	 * Duration in milliseconds, used by both slide animations.
	 */
	private int animationDuration = 500;

	/**
	 *	インスタンスを生成する
	 */
	public FloatingButtons(Context context) {
		this(context, null, 0);
	}

	/**
	 *	インスタンスを生成する
	 */
	public FloatingButtons(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 *	インスタンスを生成する
	 */
	public FloatingButtons(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		LayoutInflater inflater = LayoutInflater.from(context);
		// With attachToRoot true, the inflated children become part of this layout, and the
		// lookups below find them there.
		View view = inflater.inflate(R.layout.floating_buttons, this, true);

		// ボタンを包むレイアウト
		buttonLayout = view.findViewById(R.id.button_layout);

		showButton = view.findViewById(R.id.btn_showButtons);
		hideButton = view.findViewById(R.id.btn_hydeButtons);
		fullscreenButton = view.findViewById(R.id.btn_fullscreen);
		rightButton = view.findViewById(R.id.btn_toRight);
		downButton = view.findViewById(R.id.btn_down);

		showButton.setOnClickListener(this);
		hideButton.setOnClickListener(this);

		fullscreenButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		downButton.setOnClickListener(this);

		// The panel starts closed without animation: the panel is invisible and the show button is
		// visible.
		hideButtons(false);
	}

	/**
	 *	指定したIDのボタンを返す
	 *	@param	id　ボタンのID
	 *	@return	ボタン（該当なしのときnull）
	 */
	public ImageButton getButton (int id) {

		ImageButton ret;
		// These numbers match the ones onClick sends: 1 is fullscreen, 2 is right, 3 is down.
		switch (id) {
			case 1:	ret = fullscreenButton;	break;
			case 2:	ret = rightButton;	break;
			case 3:	ret = downButton;	break;
			default:	ret = null;	break;
		}
		return (ret);
	}

	/**
	 *	右側から開く
	 */
	public void showButtons() {

		// 開くボタンを消す
		showButton.setVisibility(View.INVISIBLE);

		// 移動アニメーション
		TranslateAnimation	anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);
		// The X offset runs from 1.0 of the panel's own width to 0, so it starts one full width to
		// the right and slides into place with Y unchanged.
		anim.setDuration(animationDuration);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void	onAnimationEnd (Animation animation) {
				// The finished animation is cleared before the visibility is set, so the panel
				// stays in its final place.
				buttonLayout.setAnimation(null);
				buttonLayout.setVisibility(View.VISIBLE);
				buttonsShown = true;
			}
			public void	onAnimationRepeat (Animation animation) {
			}
			public void	onAnimationStart (Animation animation) {
			}
		});

		// アニメーション開始
		buttonLayout.startAnimation(anim);
	}

	/**
	 *	ボタンを隠す
	 *	@param	animate	trueならアニメーションして隠す
	 */
	public void hideButtons (boolean animate) {

		if (animate)
			hideButtons();
		else {
			// アニメーション無しの瞬時クローズ
			buttonLayout.setVisibility(View.INVISIBLE);
			showButton.setVisibility(View.VISIBLE);
			buttonsShown = false;
		}
	}

	/**
	 *	右側に隠す
	 */
	public void hideButtons() {

		// 移動アニメーション
		TranslateAnimation	anim = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 1.0f,
			Animation.RELATIVE_TO_SELF, 0.0f,
			Animation.RELATIVE_TO_SELF, 0.0f);
		// This reverses the show animation, moving X from 0 to one full width so the panel leaves
		// to the right. The show button returns only at the end.
		anim.setDuration(animationDuration);
		anim.setAnimationListener(new Animation.AnimationListener() {

			public void	onAnimationEnd (Animation animation) {
				buttonLayout.setAnimation(null);
				buttonLayout.setVisibility(View.INVISIBLE);
				showButton.setVisibility(View.VISIBLE);
				buttonsShown = false;
			}
			public void	onAnimationRepeat (Animation animation) {
			}
			public void	onAnimationStart (Animation animation) {
			}
		});

		// アニメーション開始
		buttonLayout.startAnimation(anim);
	}

	/**
	 *	ボタンが表示されているかどうか
	 */
	@Override
	public boolean isShown () {

		// This overrides View.isShown, so callers get the panel state instead of this view's own
		// visibility.
		return (buttonsShown);
	}

	/**
	 *	ボタンをタップされたときに呼ばれる
	 */
	@Override
	public void onClick (View view) {

		// The action buttons do nothing without a listener. Show and hide are always handled here.
		switch (view.getId()) {
			case R.id.btn_down:
				if (listener != null)
					listener.onButtonSelected(3);
				break;
			case R.id.btn_toRight:
				if (listener != null)
					listener.onButtonSelected(2);
				break;
			case R.id.btn_fullscreen:
				if (listener != null)
					listener.onButtonSelected(1);
				break;
			case R.id.btn_hydeButtons:
				hideButtons();
				break;
			case R.id.btn_showButtons:
				showButtons();
				break;
		}
	}

	/**
	 *	選択時のリスナーを設定する
	 */
	public void setListener(ButtonListener listener) {
		this.listener = listener;
	}
}
