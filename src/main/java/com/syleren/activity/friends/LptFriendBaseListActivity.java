/*
 * Base for list-based friend tabs. onCreate asks for a window without a title but with a progress
 * bar, and onStart and onStop open and close an analytics session. Subclasses get helpers to drive
 * the parent's spinner, to drop the current user from a friend array, and to run a
 * pending-invitation header. populateInvitationView must run first to look up that header; until
 * then the update and hide helpers do nothing. handleMessage answers data-manager messages by
 * showing an error toast or refreshing the header, and once the header has been hidden, later
 * updates are skipped.
 */
package com.syleren.activity.friends;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syleren.R;
import com.syleren.data.Invitation;
import com.syleren.data.friend.LptFriend;
import com.syleren.extension.LptImageView;
import com.syleren.framework.inf.ILoadingNotifiable;
import com.syleren.framework.inf.ILptServiceListener;
import com.syleren.framework.inf.ServiceRegistry;
import com.syleren.managers.FlurryManager;
import com.syleren.managers.LptFriendDataManager;
import com.syleren.service.CoreServices;
import com.syleren.util.LptConstants;

/*
 * LptFriendBaseListActivity class is to encapsulate the similar functionalities that exist among all the "List" based friend tabs such as accounting how
 * many invitations a user has, add notifications on the list for new invitations received and so forth.
 */

public class LptFriendBaseListActivity extends ListActivity implements
		ILptServiceListener {
	/**
	 * Null until populateInvitationView runs; the helpers check for null before touching it.
	 */
	protected View mPendingInvitationView = null;
	/**
	 * Set to false by hideInvitationView, and after that updatePendingInvitationView does nothing.
	 */
	protected boolean displayInvitationView = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires window features to be requested before content is set, so subclasses
		// must call setContentView only after this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);

	}

	@Override
	protected void onStart() {
		super.onStart();
		// trace flurry event - start session
		FlurryManager.startFlurrySession(LptFriendBaseListActivity.this);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// trace flurry event - stop session
		FlurryManager.stopFlurrySession(LptFriendBaseListActivity.this);

	}

	/*
	 * show spinner utility
	 */

	protected void showSpinner(final boolean show) {
		// Posted to the UI thread so that callers on any thread may use it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getParent() instanceof ILoadingNotifiable) {
					((ILoadingNotifiable) getParent()).showSpinner(show);
				}
			}
		});
	}

	/*
	 * remove myself from the list
	 */
	protected LptFriend[] removeMyself(LptFriend[] friends) {
		// Null or empty input is returned unchanged.
		if (friends == null || friends.length == 0)
			return friends;
		else {
			// Example: four friends with the user at index 1 copy index 0, then indexes 2 and 3,
			// into a three-slot array; only the first match is removed, and with no match the
			// original array is returned.
			LptFriend[] newFriends = new LptFriend[friends.length - 1];
			for (int i = 0; i < friends.length; i++) {
				if (CoreServices.getFriendDataManager().isMySelf(
						friends[i].getFriendId())) {
					System.arraycopy(friends, 0, newFriends, 0, i);
					System.arraycopy(friends, i + 1, newFriends, i,
							newFriends.length - i);
					return newFriends;
				}
			}
			return friends;
		}
	}

	protected void hideInvitationView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mPendingInvitationView != null) {
					mPendingInvitationView.setVisibility(View.GONE);
					displayInvitationView = false;
				}
			}
		});
	}

	/*
	 * populate invitation view
	 */
	protected void populateInvitationView(ListView list) {
		// Looks up the header in the current content view, so the layout must already be set.
		mPendingInvitationView = findViewById(R.id.invitation_header);
		mPendingInvitationView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryManager
						.traceEvent("Friends_List_New_Invitations_Button");
				Intent intent = new Intent("android.intent.action.loopt.fof");
				// The extra tells the target activity to open in pending-invitations mode.
				intent.putExtra("ListViewDisplayMode", LptConstants.DISPLAY_PENDING_INVITATIONS);
				startActivity(intent);
			}

		});
	}

	/*
	 * update pending invitation number in invitation view
	 */
	protected void updatePendingInvitationView(final int visibility) {
		// The flag is read on the calling thread before the work is posted.
		if (displayInvitationView) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mPendingInvitationView != null) {
						int invitations = CoreServices.getFriendDataManager()
								.getNewInvitationNumbers();
						// Update icon of one invitation

						for (int i = 0; i < invitations; i++) {
							// Each iteration reads the next invitation until one with a
							// picture is found.
							Invitation iv = CoreServices.getFriendDataManager()
									.getInvitation(i);
							if (iv.getPictureId() != null
									&& !iv.getPictureId().isEmpty()) {
								// Only the first invitation with a non-empty picture id loads an
								// image; if there is none, the image is left unchanged.
								LptImageView inviterFacePic = (LptImageView) mPendingInvitationView
										.findViewById(R.id.inviter_image);
								int pic_size = getResources()
										.getDimensionPixelSize(
												R.dimen.small_thumbnail_size);
								inviterFacePic.loadImage(iv.getPictureId()
										.getBytes(), (byte) 0,
										pic_size, pic_size);
								break;
							}
						}

						// Update text number of invitations
						String text = getResources().getString(
								R.string.label_new_invitation);
						// A count of 1, and also of 0, keeps the singular label; a count of 3 uses
						// the plural label filled with "3".
						if (invitations > 1) {
							text = getResources().getString(
									R.string.label_new_invitations,
									"" + invitations);
						}
						((TextView) mPendingInvitationView
								.findViewById(R.id.invitation_message))
								.setText(text);
						// The caller picks the visibility; handleMessage passes VISIBLE.
						mPendingInvitationView.setVisibility(visibility);
					}
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.syleren.framework.inf.ILptServiceListener#handleMessage(int, int,
	 * java.lang.Object)
	 */
	@Override
	public Object handleMessage(int serviceId, int msgId, Object obj) {
		// Final copies so the runnables below can capture them.
		final int serviceID = serviceId, messageID = msgId;
		final Object data = obj;
		// 10: friend service; -3: server error, 20: pending invitations loaded
		if (serviceID == ServiceRegistry.SERVICE_DATA_MANAGER) {
			if (messageID == -3) {
				// For this message the data is taken to be the error text, shown as a short toast.
				final String errorMessage = (String) data;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(LptFriendBaseListActivity.this,
								errorMessage, Toast.LENGTH_SHORT).show();
					}
				});

			} else if (messageID == LptFriendDataManager.MSG_INVITATION_LOADED) {
				// updatePendingInvitationView posts its own work to the UI thread again, so this
				// wrapper only adds one more hop.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updatePendingInvitationView(View.VISIBLE);
					}
				});
			}
		}
		// Returns null for every message.
		return null;
	}

	/**
	 * Takes a View parameter, the form Android needs for a click handler named in a layout;
	 * CLEAR_TOP removes any activities above an existing instance of the target.
	 */
	public void onInviteFriends(View view) {
		Intent intent = new Intent("android.intent.action.loopt.invite");
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

}
