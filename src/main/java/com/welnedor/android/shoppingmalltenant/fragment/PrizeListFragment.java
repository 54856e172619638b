/*
 * Shows the user's prizes in a list loaded from the server. onCreateView binds an adapter to the
 * fragment's prize list. onResume shows a progress dialog and requests the prizes, passing the
 * fragment as the delegate, using the stored username and token and the picture size. apiCompleted
 * then dismisses the dialog. On success it sets the action bar title to the returned display name
 * and clears and refills the same list object, rather than reassigning it, before notifying the
 * adapter.
 */
package com.welnedor.android.shoppingmalltenant.fragment;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.adapter.PrizeArrayAdapter;
import com.welnedor.android.shoppingmalltenant.api.ApiManager;
import com.welnedor.android.shoppingmalltenant.api.ApiRequestDelegate;
import com.welnedor.android.shoppingmalltenant.api.ApiResult;
import com.welnedor.android.shoppingmalltenant.api.HttpRequest;
import com.welnedor.android.shoppingmalltenant.data.Prize;
import com.welnedor.android.shoppingmalltenant.utility.AppDataManager;
import com.welnedor.android.shoppingmalltenant.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class PrizeListFragment extends Fragment implements ApiRequestDelegate {
	private ProgressDialog progressDialog;

	// Start of data
	private PrizeArrayAdapter prizeArrayAdapter;
	/**
	 * Created with the fragment, so the adapter built in onCreateView and the results written in
	 * apiCompleted use this one instance.
	 */
	private List<Prize> prizes = new ArrayList<Prize>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_prize_list,
										     container,
										     false);
		
		ListView listViewPrizes = (ListView)fragmentView.findViewById(R.id.lv_prizes);
		prizeArrayAdapter = new PrizeArrayAdapter(getActivity(), R.layout.row_prize, prizes);
		listViewPrizes.setAdapter(prizeArrayAdapter);
		
		return fragmentView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// While a dialog from an earlier request is still showing, a repeated resume sends no
		// second request.
		if (progressDialog == null || !progressDialog.isShowing()) {
			// Show progress for this API call
			progressDialog = ProgressDialog.show(getActivity(), "", "");
			
			// Setup request parameters
			AppDataManager appDataManager = AppDataManager.getInstance();
			String username = appDataManager.getUsername();
			String userToken = appDataManager.getUserToken();
			String pictureSize = Utility.getPictureSize();
			
			// Make the API call
			ApiManager.getInstance().providerUserPrizes(username, userToken, pictureSize, this);
		}
	}

	/**
	 * Receives the prize request result and dismisses the dialog whether the call succeeded or
	 * failed. A result that comes after the fragment has left its activity has no screen to go to,
	 * and is dropped.
	 */
	@Override
	public void apiCompleted(ApiResult apiResult, HttpRequest httpRequest) {
		if (getActivity() == null) {
			return;
		}
		
		// Stop progress dialog
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		
		if (!apiResult.success) {
			// Failures are passed with the activity to ApiManager, and the title and list keep
			// their previous contents.
			ApiManager.handleMessageForReason(apiResult.failReason, this.getActivity());
		} else {
			// A successful result must carry a DisplayNameAndPrizes; any other value type throws
			// ClassCastException here.
			ApiManager.DisplayNameAndPrizes displayNameAndPrizes = (ApiManager.DisplayNameAndPrizes)apiResult.valueObject;
			this.getActivity().getActionBar().setTitle(displayNameAndPrizes.displayName);
			prizes.clear();
			// A null prize list leaves the list empty after the clear, so no stale rows remain.
			if (displayNameAndPrizes.prizes != null) {
				prizes.addAll(displayNameAndPrizes.prizes);
			}
			// Tells the ListView to redraw from the refilled list.
			prizeArrayAdapter.notifyDataSetChanged();
		}
	}
}
