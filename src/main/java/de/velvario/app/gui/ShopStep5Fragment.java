/*
 * Shows the final confirmation step, whose text is passed through PriceUtil.replacePrice, and
 * reports step FIVE as completed to the host when its button is tapped.
 */
package de.velvario.app.gui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import de.velvario.app.R;
import de.velvario.app.gui.utils.PriceUtil;

import java.util.Map;

public class ShopStep5Fragment extends AbstractStepFragment {
	
	private TextView contentTv; 

	/**
	 * Unlike the earlier steps, no post response is bundled into the arguments.
	 */
	public static Fragment getInstance() {
		return new ShopStep5Fragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shop_step_5, container, false);
		contentTv = (TextView) view.findViewById(R.id.fragment_shop_step_5_content);
		String contentStr = String.valueOf(contentTv.getText());
		contentTv.setText(PriceUtil.replacePrice(getActivity(), contentStr));
		return view;
	}

	@Override
	public void readAdditionalData(Map<String, String> map) {
		// nothing to do here
	}

	@Override
	protected void writeAdditionalData(Map<String, String> stateData) {
		// nothing to do here
	}

	@Override
	protected ShopHost.Step getStep() {
		return ShopHost.Step.FIVE;
	}

	@Override
	protected void configureSubmitButton(Button submit) {
		submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This step hands no result data to the host, hence null.
				getShopHost().onStepCompleted(ShopHost.Step.FIVE, null);
			}
		});
		// The base class setup runs after this click listener has been attached.
		super.configureSubmitButton(submit);
	}

}
