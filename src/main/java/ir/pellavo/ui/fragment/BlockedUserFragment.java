/*
 * Shows the signed-in user's blocked users as a paged list and lets each row be opened as a
 * profile or unblocked, fetching 15 users per request. onCreateView restores savedItems from the
 * bundle, then initViews either replays them into a fresh adapter or starts the first fetch.
 * getBlockList advances the page counter on each non-empty reply and stops paging once the
 * server's total page count is reached. The adapter's items list is shared state: onPause keeps a
 * reference to it in savedItems, and onSaveInstanceState serializes it under "listItem".
 */
package ir.pellavo.ui.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paging.listview.PagingBaseAdapter;
import com.paging.listview.PagingListView;
import com.rey.material.widget.ProgressView;

import ir.pellavo.R;
import ir.pellavo.core.NinjaApp;
import ir.pellavo.helper.ImageLoaderHelper;
import ir.pellavo.model.rest.FriendListResponse;
import ir.pellavo.model.rest.FriendRequestResponse;
import ir.pellavo.model.rest.UserSerializer;
import ir.pellavo.service.ServiceHelper;
import ir.pellavo.ui.activity.MainActivity;
import ir.pellavo.ui.customui.DialogHelper;
import ir.pellavo.ui.customui.NoDataPage;
import ir.pellavo.ui.customui.PicHolder;
import ir.pellavo.ui.customui.Toaster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BlockedUserFragment extends SwitchableFragment{
	private ProgressView loadingScreen;
	private PagingListView listView;
	private BlockedUserAdapter adapter;
	/**
	 * Zero-based index of the next page to request. It stays 0 until the first non-empty reply,
	 * and getBlockList uses that to decide whether to show the full-screen loader and whether an
	 * empty reply means no blocked users at all or just the end of the list.
	 */
	private int page = 0;
	private NoDataPage noDataPage;
	/**
	 * Items carried across view recreation; when this list is empty, initViews fetches from the
	 * server instead.
	 */
	private List<UserSerializer>savedItems = new ArrayList<>();
	
    @Nullable
    @Override    
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_block, container, false);
        // The unchecked cast relies on the value written by onSaveInstanceState under the same
        // "listItem" key.
        if(savedInstanceState != null)
        	savedItems = (List<UserSerializer>) savedInstanceState.getSerializable("listItem");
		((MainActivity)getActivity()).showToolbar();
		((MainActivity)getActivity()).showToolbarCloseBtn();
		initViews(view);
        return view;
    }



	@Override
	public String getNameRes() {
		return NinjaApp.getInstance().getString(R.string.blockedUser);
	}

    @Override
	public String getName() {
		return getNameRes();
	}

	private void initViews(View view) {
		loadingScreen = (ProgressView) view.findViewById(R.id.loading_screen);
		noDataPage = (NoDataPage) view.findViewById(R.id.noDataPage);
		// The font is named by a string resource, so the icon strings given to noDataPage render
		// as glyphs from that font.
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome));
		noDataPage.setIconTypeface(typeface);
		noDataPage.setIcon(R.string.icon_eye);
		noDataPage.setText(R.string.visit_is_empty);
		noDataPage.hideCustomButtonIcon();
		noDataPage.hideButton();
		// The retry button starts hidden here; only the failure handler in getBlockList shows it.
		noDataPage.setButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getBlockList();
			}
		});
		listView = (PagingListView) view.findViewById(R.id.resultList);
		adapter = new BlockedUserAdapter();
		listView.setAdapter(adapter);
		// A request triggered by scrolling goes out only when page is above 0.
		listView.setPagingableListener(() -> {
			if (page > 0)
				getBlockList();
		});
		// Restored items go into a new adapter with hasMoreItems set to true, so the list may ask
		// for more; no request is made on this path.
		if(savedItems.size() > 0 ){
			try{
				adapter = new BlockedUserAdapter();
				stopLoading(loadingScreen);
				listView.setAdapter(adapter);
				listView.setHasMoreItems(true);
				listView.setVisibility(View.VISIBLE);
				noDataPage.setVisibility(View.INVISIBLE);
				// The list view hands the restored items to the adapter, which is how the rows
				// become visible.
				listView.onFinishLoading(true, savedItems);
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}else{
			getBlockList();
		}
 	}

	private void startLoading(ProgressView loadingScreen) {
		if (loadingScreen != null) {
			loadingScreen.setVisibility(View.VISIBLE);
			loadingScreen.start();
		}
	}

	private void stopLoading(ProgressView loadingScreen) {
		if (loadingScreen != null) {
			loadingScreen.stop();
			loadingScreen.setVisibility(View.INVISIBLE);
		}
	}

	private void getBlockList(){
        // Guests get no request at all, and the views stay as they are.
        if(!((MainActivity)getActivity()).isNotGuest()){
            return;
        }
		// Only the first page shows the full-screen spinner; later pages are requested through the
		// list's own paging callback.
		if (page == 0) {
			noDataPage.setVisibility(View.INVISIBLE);
			startLoading(loadingScreen);
			listView.setVisibility(View.VISIBLE);
		}
		// The arguments are the page index and a page size of 15.
		ServiceHelper.getInstance().getBlockList(page, 15, new Callback<FriendListResponse>() {
			@Override
			public void success(FriendListResponse friendListResponse, Response response) {
				try {
                    // A reply with null data returns before any view is touched.
                    if(friendListResponse.getData() == null)
                        return;
                    stopLoading(loadingScreen);
                    listView.setVisibility(View.VISIBLE);
                    noDataPage.setVisibility(View.INVISIBLE);
                    if(friendListResponse.getData() != null && friendListResponse.getData().size() != 0){
                        listView.onFinishLoading(true, friendListResponse.getData());
                        // For example, with totalPage 3, the first non-empty reply makes page 1
                        // and 3 <= 1 is false, so paging continues; the third makes page 3 and 3
                        // <= 3 turns paging off.
                        page++;
                        if(friendListResponse.getTotalPage() <= page)
                            listView.setHasMoreItems(false);
                    }else{
                        // An empty reply on the first page shows the empty-state page without a
                        // retry button; on a later page it only ends paging.
                        if(page == 0){
                            noDataPage.setVisibility(View.VISIBLE);
                            noDataPage.hideButton();
                        }
                        else
                            listView.setHasMoreItems(false);
                    }

				}catch (Exception ex){
					ex.printStackTrace();
				}
			}

			@Override
			public void failure(RetrofitError error) {
				// Paging stops on any failure. The error page with a retry button appears only
				// when no rows are shown yet, so rows that are already loaded stay on screen, and
				// retry requests the current page again.
				stopLoading(loadingScreen);
				try {
                    listView.setHasMoreItems(false);
                    if(adapter.getCount() == 0){
                        noDataPage.setVisibility(View.VISIBLE);
                        noDataPage.setText(R.string.error_notification);
                        noDataPage.setIcon(R.string.icon_warning);
                        noDataPage.hideCustomButtonIcon();
                        noDataPage.setButtonText(getString(R.string.retry));
                        noDataPage.showButton();
                    }
				}catch (Exception ex) {ex.printStackTrace();}
			}
		});
	}

	/**
	 * Rows come from the inherited items list, filled by the list view's onFinishLoading, and each
	 * row's id is the user's id.
	 */
	public class BlockedUserAdapter extends PagingBaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public UserSerializer getItem(int position) {
			return (UserSerializer) items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return ((UserSerializer) items.get(position)).getId();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A recycled row reuses the ViewHolder stored in its tag rather than looking its views
			// up again.
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(R.layout.row_blocked_user, parent, false);
				holder = new ViewHolder();
				holder.parent = (RelativeLayout) convertView.findViewById(R.id.parent);
				holder.userImage = (PicHolder) convertView.findViewById(R.id.userImage);
				holder.userName = (TextView) convertView.findViewById(R.id.username);
				holder.rippleView = (com.rey.material.widget.TextView) convertView.findViewById(R.id.txtRipple);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final UserSerializer userSerializer = getItem(position);
			holder.userName.setText(userSerializer.getDisplayName());
			ImageLoaderHelper.load(getActivity(), holder.userImage, userSerializer.getAvatarLink(), userSerializer.getSex());
			// The listener is set again on every bind because a recycled row may now show a
			// different position and user.
			holder.rippleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showChooseDialog(position, userSerializer);
				}
			});
			return convertView;
		}
		
		/**
		 * The order in which options are added matters: index 0 opens the profile and index 1
		 * unblocks, matching the switch below.
		 */
		public void showChooseDialog(final int position, final UserSerializer userSerializer) {
            List<String> mItems = new ArrayList<>();
            mItems.add(getString(R.string.see_user_profile));
            mItems.add(getResources().getString(R.string.dialog_unblock));
            DialogHelper.showChooseDialog(getFragmentManager(),
                    getString(R.string.what_do_u_want_to_do),
                    mItems, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int which, long id) {
                            switch (which) {
                                case 0:
                                    ((MainActivity)getActivity()).showProfileFragment(false, userSerializer.getId());
                                    break;
                                case 1:
                                    deleteUserFromBlockList(position, userSerializer.getId());
                                    break;
                            }
                        }
                    });
        }

        /**
         * Returns the adapter's live list, not a copy, which onPause and onSaveInstanceState
         * depend on.
         */
        public List<UserSerializer> getItems(){
            return items;
        }

        /**
         * The position is the one captured when the row was bound; removing it shifts every later
         * row up by one.
         */
        public void removeItem(final int position) {
            try{
                items.remove(position);
                // When the last row goes, the empty-state icon, text and hidden button are set
                // again, because the failure path may have replaced them with the error version.
                if(items.size() == 0){
                    Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.font_icon_fontawsome));
                    noDataPage.setIconTypeface(typeface);
                    noDataPage.setIcon(R.string.icon_eye);
                    noDataPage.setText(R.string.visit_is_empty);
                    noDataPage.hideCustomButtonIcon();
                    noDataPage.hideButton();
                    noDataPage.setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();

            }catch (Exception ex){
                ex.printStackTrace();
            }
		}

		private class ViewHolder {
			RelativeLayout parent;
			PicHolder userImage;
			TextView userName;
			com.rey.material.widget.TextView rippleView;
		}
	}

	/**
	 * A modal loading dialog covers the request. On success, the row at the position captured when
	 * the choice dialog opened is removed; on failure, a toast is shown and the row stays.
	 */
	private void deleteUserFromBlockList(final int position, int blockId) {
		final DialogFragment loadingDialog = DialogHelper.showLoadingDialog(getFragmentManager());
		ServiceHelper.getInstance().unBlockFriend(blockId, new Callback<FriendRequestResponse>() {
            @Override
            public void success(FriendRequestResponse friendRequestResponse, Response response) {
                try{
                    dismissDialog(loadingDialog);
                    adapter.removeItem(position);
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                try{
                    dismissDialog(loadingDialog);
                    Toaster.toast(getActivity(), getString(R.string.server_connecting_failed));
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

	private void dismissDialog(DialogFragment loadingDialog) {
		if(loadingDialog != null){
			try{
				loadingDialog.dismiss();
			}catch (Exception ex){
				ex.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps a reference to the adapter's list, so a later removal is also reflected in
		// savedItems.
		savedItems = adapter.getItems();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Hiding the close button is wrapped because the host may no longer be a MainActivity at
		// this point.
		try {
			((MainActivity)getActivity()).hideToolbarCloseBtn();
		}catch (Exception ex){ex.printStackTrace();}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try{
			// The cast requires the list's runtime type to be Serializable; if it throws, the
			// exception is printed and no list is saved.
			outState.putSerializable("listItem", (Serializable) adapter.getItems());
		}catch (Exception ex){ex.printStackTrace();}

	}
}
