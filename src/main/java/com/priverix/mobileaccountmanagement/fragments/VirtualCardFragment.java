package com.priverix.mobileaccountmanagement.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.priverix.macman.sdk.AppClientErrorHandler;
import com.priverix.macman.sdk.AppClientOperation;
import com.priverix.macman.sdk.MAMClient;
import com.priverix.macman.sdk.SuccessHandlers;
import com.priverix.macman.sdk.error.AppClientError;
import com.priverix.macman.sdk.error.AuthenticationError;
import com.priverix.macman.sdk.error.ServerError;
import com.priverix.macman.sdk.error.SystemError;
import com.priverix.macman.sdk.model.CardImage;
import com.priverix.macman.sdk.model.CardParameters;
import com.priverix.mobileaccountmanagement.R;
import com.priverix.mobileaccountmanagement.activities.HomeActivity;
import com.priverix.mobileaccountmanagement.application.AccountManager;
import com.priverix.mobileaccountmanagement.interfaces.FragmentStateNotifier;

import java.net.HttpURLConnection;

/**
 * Virtual card tab. On show it asks for the passcode, fetches the front and then the rear card
 * image, and a tap flips between front and back fragments in R.id.container.
 */
public class VirtualCardFragment extends Fragment implements FragmentStateNotifier {

    private VirtualCardListener listener;
    private CardBackFragment backFragment;
    private CardFrontFragment frontFragment;
    private boolean mShowingBack;
    private static ImageView cardImageView;
    private static Bitmap frontImage, backImage;
    private HomeActivity mActivity;
    private View view;
    private int tabTitleId;
    /**
     * The card image request in flight, front or rear, so that closing the passcode dialog or
     * detaching cancels it.
     */
    private AppClientOperation cardImageOp;
    /**
     * This starts as GONE. While it is GONE, onFragmentShow adds the front face invisible.
     */
    private int visibility = View.GONE;
    /**
     * SYSTEM errors go to systemError and all others (server and authentication errors) to
     * cardImageFailedToDownLoad.
     */
    private AppClientErrorHandler cardImageErrorHandler = new AppClientErrorHandler() {
        @Override
        public void onAppClientError(AppClientError appClientError) {
            if (appClientError instanceof SystemError) {
                Crashlytics.logException(((SystemError) appClientError).getThrowable());
            } else if (appClientError instanceof ServerError) {
                Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
            }
            if (appClientError.getType() == AppClientError.TYPE.SYSTEM) {
                listener.systemError(appClientError);
            } else {
                listener.cardImageFailedToDownLoad(appClientError);
            }
        }
    };

    public VirtualCardFragment() {
        tabTitleId = R.string.virtualCardTab;
        setHasOptionsMenu(true);
    }

    public int getTabTitleId() {
        return tabTitleId;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a HomeActivity, or this cast throws. The reference is set before
        // super.onAttach.
        mActivity = (HomeActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared here, and onFragmentShow returns early while it is null. A card image request
        // still running is cancelled, as its handlers need the activity.
        mActivity = null;
        if (cardImageOp != null) {
            cardImageOp.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        AccountManager accountManager = (AccountManager) getActivity().getApplication();

        if (accountManager.getApplicationProperties().disable_screen_shots) {
            // FLAG_SECURE goes on the host activity's window and is not cleared here, so it
            // outlives this tab.
            mActivity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The listener must exist before any image request can report back.
        setListener();
        view = inflater.inflate(R.layout.virtual_card_fragment, container, false);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCard();
            }

        });

        return view;
    }

    private void flipCard() {

        if (mShowingBack) {
            // Pops the back-stack entry added when flipping to the back, which reverses the
            // animation.
            getFragmentManager().popBackStack();
            mShowingBack = false;
            return;
        }

        // Flip to the back.
        mShowingBack = true;
        // Both faces are made visible first, since the front may have been added invisible.
        makeCardVisible(true);
        // Create and commit a new fragment transaction that adds the fragment for the back of
        // the card, uses custom animations, and is part of the fragment manager's back stack.

        getFragmentManager()
                .beginTransaction()

                        // Replace the default fragment animations with animator resources representing
                        // rotations when switching to the back of the card, as well as animator
                        // resources representing rotations when flipping back to the front (e.g. when
                        // the system Back button is pressed).
                .setCustomAnimations(
                        R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                        R.animator.card_flip_left_in, R.animator.card_flip_left_out)

                        // Replace any fragments currently in the container view with the
                        // fragment showing the back of the card.
                .replace(R.id.container, backFragment)

                        // Add this transaction to the back stack, allowing users to press Back
                        // to get to the front of the card.
                .addToBackStack(null)

                        // Commit the transaction.
                .commit();
    }

    /**
     * An entered passcode starts the image fetch. When the dialog is closed, the action bar
     * returns to `lastTab`.
     */
    private void showPasscodeDialog(final ActionBar.Tab lastTab) {
        PasscodeDialogFragment.PasscodeDialogFragmentListener passcodeListener = new PasscodeDialogFragment.PasscodeDialogFragmentListener() {
            @Override
            public void passcodeEntered(String passcode) {
                getVirtualCard(passcode);
            }

            @Override
            public void passcodeBlocked() {
                mActivity.handleBlockedPin();
                mActivity.unregisterPasscodeListenersAndCloseDialog();
            }

            @Override
            public void forgottenPasscode() {
                return;
            }
        };
        PasscodeDialogFragment.PasscodeDialogDismissListener dismissListener = new PasscodeDialogFragment.PasscodeDialogDismissListener() {
            // Captured when the dialog opens, so later changes to the activity's lastTab don't
            // affect where closing returns.
            private ActionBar.Tab currentTab = lastTab;

            @Override
            public void passcodeDialogClosed() {
                // The card is no longer wanted, so a card image request still running is cancelled.
                if (cardImageOp != null) {
                    cardImageOp.cancel();
                }
                // A dialog closed as the activity goes, after onDetach, has no activity to update.
                if (mActivity == null) {
                    return;
                }
                mActivity.passcodeDialog = null;
                mActivity.getActionBar().selectTab(currentTab);
            }
        };
        mActivity.showPasscodeDialog(null, passcodeListener, dismissListener);
    }

    private void setListener() {
        listener = new VirtualCardListener() {

            @Override
            public void cardImageDownloaded() {
                mActivity.passcodeDialog.handleSuccessAndUnregisterDismissListener();
                showCardAndCloseDialog();
            }

            @Override
            public void cardImageFailedToDownLoad(AppClientError error) {
                if (error instanceof SystemError) {
                    Crashlytics.logException(((SystemError) error).getThrowable());
                } else if (error instanceof ServerError) {
                    Crashlytics.log(((ServerError) error).getServerErrorDetail());
                }
                int statusCode = error instanceof AuthenticationError ? ((AuthenticationError) error).getStatusCode() : ((ServerError) error).getStatusCode();
                // 401 and 403 go back to the passcode dialog. Any other status closes it and shows
                // the card.
                if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    mActivity.passcodeDialog.handleError(error);
                } else {
                    showCardAndCloseDialog();
                }
            }

            @Override
            public void systemError(AppClientError appClientError) {
                if (appClientError instanceof SystemError) {
                    Crashlytics.logException(((SystemError) appClientError).getThrowable());
                } else if (appClientError instanceof ServerError) {
                    Crashlytics.log(((ServerError) appClientError).getServerErrorDetail());
                }
                showCardAndCloseDialog();
            }

            // This runs on success too. It hides progress, closes the dialog, reveals the card and
            // keeps the pager on this tab's page, which HomeActivity always adds last.
            private void showCardAndCloseDialog() {
                mActivity.showProgressIndicator(false);
                mActivity.unregisterPasscodeListenersAndCloseDialog();
                VirtualCardFragment.this.makeCardVisible(true);
                mActivity.mViewPager.setCurrentItem(mActivity.mViewPager.getAdapter().getCount() - 1);
            }
        };
    }

    /**
     * The rear image is requested only after the front succeeds, and only the front request takes
     * the passcode. Errors from either go to cardImageErrorHandler.
     */
    public void getVirtualCard(String passcode) {
        CardParameters parameters = new CardParameters(CardParameters.CardType.VIRTUAL_CARD);
        frontImage = backImage = null;
        cardImageOp = MAMClient.instance().getFrontImageOfTheCard(getActivity().getApplication(), passcode, parameters, new SuccessHandlers.OnGetFrontCardImageComplete() {
            @Override
            public void onSuccess(CardImage cardImage) {
                frontImage = decode(cardImage);
                getBackOfCard();
            }
        }, cardImageErrorHandler);
    }

    protected void getBackOfCard() {
        cardImageOp = MAMClient.instance().getRearImageOfTheCard(getActivity().getApplication(), new SuccessHandlers.OnGetRearCardImageComplete() {
            @Override
            public void onSuccess(CardImage cardImage) {
                backImage = decode(cardImage);
                listener.cardImageDownloaded();
                if (cardImageView != null) {
                    cardImageView.setImageBitmap(frontImage);
                    cardImageView.setVisibility(View.VISIBLE);
                }
            }
        }, cardImageErrorHandler);
    }

    private static Bitmap decode(CardImage cardImage) {
        byte[] png = Base64.decode(cardImage.getImage(), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private void changeViewState(Fragment fragment, int visible) {
        // A fragment whose view hasn't been created yet is skipped.
        if (fragment != null && fragment.getView() != null) {
            fragment.getView().setVisibility(visible);
        }
    }

    private void showImages(int front, int back) {
        changeViewState(backFragment, back);
        changeViewState(frontFragment, front);
    }

    public void makeCardVisible(boolean visible) {
        // Remembered so that the next onFragmentShow knows whether to add the front hidden.
        visibility = visible ? View.VISIBLE : View.GONE;
        showImages(visibility, visibility);
    }

    @Override
    public void onFragmentShow() {
        if (mActivity == null) return;
        showPasscodeDialog(mActivity.lastTab);
        // A new front fragment is added on every show. The back fragment is only created here and
        // gets added on the first flip.
        frontFragment = new CardFrontFragment();
        Bundle data = new Bundle();
        if (visibility == View.GONE)
            data.putBoolean("invisible", true);
        frontFragment.setArguments(data);
        getFragmentManager().beginTransaction().add(R.id.container, frontFragment).commit();
        backFragment = new CardBackFragment();
        mActivity.getActionBar().setTitle(R.string.virtual_card_activity_label);
    }

    @Override
    public void onFragmentHide() {
        // commitAllowingStateLoss keeps hiding from throwing after state has been saved. The flip's
        // back-stack entry is popped first, so a later Back does not re-add the old front.
        // mShowingBack is reset so the next tap flips to the back.
        if (mShowingBack) {
            getFragmentManager().popBackStack();
        }
        getFragmentManager().beginTransaction().remove(frontFragment).commitAllowingStateLoss();
        getFragmentManager().beginTransaction().remove(backFragment).commitAllowingStateLoss();
        mShowingBack = false;

        makeCardVisible(false);
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.action_refresh);
    }

    public interface VirtualCardListener {
        void cardImageFailedToDownLoad(AppClientError error);

        void cardImageDownloaded();

        void systemError(AppClientError appClientError);
    }

    public static class CardFrontFragment extends Fragment {

        public CardFrontFragment() {
            // Required empty public constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.virtual_card_front, container, false);
            cardImageView = (ImageView) view;
            cardImageView.setImageBitmap(frontImage);
            // Arguments must be set, as onFragmentShow always does. Clearing them means a
            // recreated view, such as after flipping back, is shown visible.
            if (getArguments().getBoolean("invisible")) {
                view.setVisibility(View.INVISIBLE);
                getArguments().clear();
            }

            return view;
        }

    }


    public static class CardBackFragment extends Fragment {

        public CardBackFragment() {
            // Required empty public constructor
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView view = (ImageView) inflater.inflate(R.layout.virtual_card_back, container, false);
            view.setImageBitmap(backImage);
            return view;
        }
    }
}
