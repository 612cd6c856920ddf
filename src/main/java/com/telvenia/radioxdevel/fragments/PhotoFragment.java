/*
 * Lets the user take or pick a photo, stamps a logo watermark onto it, then shows it with buttons
 * to save it to the gallery or share it on Facebook or through another app. PhotoPicker shows the
 * capture dialog and decodes what comes back in onActivityResult. That method builds the
 * watermarked bitmap in photo and enables the save and share buttons. savePhoto records the
 * bitmap's generation id so the same image is not saved twice, and onResume uses that id to
 * restore the button state. The host activity must implement PlaybackController; it decides
 * whether the media tab is current, and the Facebook share dialog is shown on it as a
 * MainActivity.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.material.snackbar.Snackbar;
import com.telvenia.radiomusicacademy.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlaybackController;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.utils.AppUtils;
import com.telvenia.radioxdevel.utils.PhotoPicker;

import java.io.File;
import java.util.Objects;

public class PhotoFragment extends Fragment {

    public static final String LOG_TAG = PhotoFragment.class.getSimpleName();

    /**
     * Host activity, set in onAttach and cleared in onDetach; onCreateView and onResume read its
     * current tab position, so they rely on onAttach having run first.
     */
    private PlaybackController listener;

    // Controls
    PhotoPicker photoPicker;
    View rootView;
    AppCompatImageButton takePhotoButton, savePhotoButton, sharePhotoButton;
    AppCompatImageView photoIconView;
    AppCompatImageView photoImageView;

    /**
     * Read from the app's radio result when the view is created, and attached to every share.
     */
    String shareHashtag;
    /**
     * Current watermarked photo, or null until the first successful capture; every dialog and
     * action returns early or does nothing while it is null.
     */
    Bitmap photo ;
    /**
     * Generation id of the bitmap at its last save; null until the first save, so any photo counts
     * as unsaved before then.
     */
    Integer photoGenerationId;
    /**
     * Always the inverse of the save button's enabled state, written only by setSaveEnabled; it
     * decides whether option 0 saves the photo or opens the saved file.
     */
    Boolean photoSaved;
    File savedPhotoFile;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            String mParam1 = getArguments().getString("param1");
            String mParam2 = getArguments().getString("param2");
        }

        // Created here, before any view exists, so the click listeners built in onCreateView and
        // the result handling can share this one picker.
        photoPicker = new PhotoPicker(this);
    }

    /**
     * Greys out and blocks the save button, or whitens and enables it, and records the inverse as
     * photoSaved: enabling save means the current photo has not been saved.
     */
    private void setSaveEnabled(Boolean enabled) {
        savePhotoButton.setClickable(enabled);
        savePhotoButton.setColorFilter(ContextCompat.getColor(getContext(),
                enabled ? R.color.white : R.color.grey),
                android.graphics.PorterDuff.Mode.SRC_IN);
        photoSaved = !enabled;
    }

    /**
     * Share is enabled only when there is a photo, so the placeholder icon is hidden exactly when
     * the share button works.
     */
    private void setShareEnabled(Boolean enabled) {
        sharePhotoButton.setClickable(enabled);
        sharePhotoButton.setColorFilter(ContextCompat.getColor(getContext(),
                enabled ? R.color.white : R.color.grey),
                android.graphics.PorterDuff.Mode.SRC_IN);
        photoIconView.setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    private Boolean isPhotoSaved() {
        return photoSaved;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_photo, container, false);

        shareHashtag = RadioTelveniaApplication.getRadioResult().getShareHashtag();

        photoImageView = (AppCompatImageView)rootView.findViewById(R.id.photo_image_view);
        photoIconView = (AppCompatImageView)rootView.findViewById(R.id.photo_icon_image_view);
        takePhotoButton = (AppCompatImageButton)rootView.findViewById(R.id.photo_take_imagebutton);
        savePhotoButton = (AppCompatImageButton)rootView.findViewById(R.id.photo_save_imagebutton);
        sharePhotoButton = (AppCompatImageButton)rootView.findViewById(R.id.photo_share_imagebutton);

        // Tapping the image opens the picker while it is empty, and otherwise offers save and
        // share options for the current photo.
        photoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (photo == null) {
                    photoPicker.showPhotoDialog();
                } else {
                    showPhotoOptions();
                }
            }
        });

        takePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                photoPicker.showPhotoDialog();
            }
        });

        savePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                savePhoto();
            }
        });

        sharePhotoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showShareOptions();
            }
        });

        // When this fragment's tab is already the current one as the view is built, the photo
        // dialog opens at once.
        if (listener.getCurrentPosition() == MainActivity.mediaTabIndex) {
            photoPicker.showPhotoDialog();
        }

        return rootView;
    }

    /**
     * Only camera or gallery results that finish with RESULT_OK are handled; any other result
     * leaves the current photo and buttons as they were.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PhotoPicker.CAMERA_REQUEST_CODE || requestCode == PhotoPicker.PICK_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                PhotoPicker.PhotoResult result = photoPicker.handleActivityResult(requestCode,
                        resultCode, data);

                // The radio's own default bitmap is preferred as the watermark, with a bundled
                // logo used when it has none.
                Bitmap watermarkBitmap = RadioTelveniaApplication.getRadioResult().getDefaultPhotoBitmap();
                if (watermarkBitmap == null) {
                    watermarkBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.media_photo_logo);
                }

                int width, height;

                double widthScale = 1;
                // Landscape photos get a logo 70% of the photo width and portrait or square ones a
                // logo the full width. Example: 1000×600 photo with a 400×100 logo gives
                // scaleFactor 400/700≈0.571, so the logo becomes 700×175.
                if (result.getBitmap().getWidth() > result.getBitmap().getHeight()) {
                    widthScale = 0.7;
                }
                double scaleFactor = watermarkBitmap.getWidth() / (result.getBitmap().getWidth()*widthScale);
                width = (int) (watermarkBitmap.getWidth() / scaleFactor);
                // Both sides are divided by the same factor, so the logo keeps its aspect ratio.
                height = (int) (watermarkBitmap.getHeight() / scaleFactor);

                Bitmap resizedLogoBitmap = Bitmap.createScaledBitmap(watermarkBitmap, width, height, false);

                photo = PhotoPicker.overlayBitmap(result.getBitmap(),
                       resizedLogoBitmap);


                photoImageView.setImageBitmap(photo);
                // A new photo has not been saved yet, so save and share are both enabled.
                setSaveEnabled(true);
                setShareEnabled(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PlaybackController) {
            listener = (PlaybackController) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the button state after the view comes back: save stays enabled only if the
        // photo exists and its generation id differs from the one recorded at the last save.
        setSaveEnabled(photo != null &&
                (photoGenerationId == null || photo.getGenerationId() != photoGenerationId));
        setShareEnabled(photo != null);

        // All tab pages resume together, so only the current media tab takes the toolbar.
        if (listener.getCurrentPosition() == MainActivity.mediaTabIndex) {
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        AppCompatTextView title = (AppCompatTextView)getActivity().findViewById(R.id.main_textview_title);
        title.setText(R.string.tab_media_name);
        }
    }

    /**
     * The back button is hidden whenever this page pauses; onResume shows it again only for the
     * current media tab.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    /**
     * No arguments are set, so the getArguments branch in onCreate is skipped for fragments built
     * here.
     */
    public static PhotoFragment newInstance() {
        PhotoFragment fragment = new PhotoFragment();
        return fragment;
    }

    /**
     * The first entry changes with the save state: it opens the saved file once the photo is saved
     * and saves it otherwise. Entries 1 and 2 share on Facebook or through another app.
     */
    private void showPhotoOptions() {

        if (photo == null) {
            return;
        }

        String [] items = new String[] {
                getString(isPhotoSaved() ? R.string.photo_dialog_diplay_in_galley : R.string.photo_dialog_save_into_gallery),
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)};

        // User can choose to save the photo, share it instead, or simply cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                if (isPhotoSaved()) {
                                    PhotoPicker.openImageFile(getContext(), savedPhotoFile);
                                } else {
                                    savePhoto();
                                }
                                break;
                            }
                            case 1: {
                                shareOnFacebook();
                                break;
                            }
                            case 2: {
                                AppUtils.shareImage(getContext(), photo, shareHashtag);
                                break;
                            }
                            default:
                                dialog.cancel();
                        }
                    }
                });

        builder.create().show();
    }

    /**
     * The guard repeats the save-enabled test, so a second save of an unchanged bitmap does
     * nothing. After saving, it records the generation id, disables save and offers a snackbar
     * action that opens the saved file.
     */
    private void savePhoto() {
        if (photo != null &&
                (photoGenerationId == null || photo.getGenerationId() != photoGenerationId)) {
            savedPhotoFile = PhotoPicker.saveImageToGallery(photo, getContext());
            photoGenerationId = photo.getGenerationId();
            setSaveEnabled(false);
            Snackbar snackbar = Snackbar
                    .make(rootView, R.string.photo_saved_snack_msg, Snackbar.LENGTH_SHORT)
                    .setAction(R.string.photo_saved_snack_action_msg, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (isPhotoSaved()) {
                                PhotoPicker.openImageFile(getContext(), savedPhotoFile);
                            }
                        }
                    });
            snackbar.show();
        }
    }

    private void shareOnFacebook() {
        // When the app with that package id is missing, a toast is shown and the store listing is
        // opened; a device with no handler for the market link only logs the exception.
        if (!AppUtils.isPackageInstalled(getContext(), "com.facebook.katana") ) {
            Toast.makeText(getContext(), R.string.contact_facebook_not_installed_msg, Toast.LENGTH_SHORT).show();
            Uri marketUri = Uri.parse("market://details?id=com.facebook.katana");
            Intent marketIntent = new Intent(Intent.ACTION_VIEW,marketUri);
            try {
                startActivity(marketIntent);
            } catch (ActivityNotFoundException ex) {
                Log.e(LOG_TAG, ex.toString());
            }
        } else {
            if (photo !=null) {
                SharePhoto sharePhoto = new SharePhoto.Builder()
                        .setBitmap(photo)
                        .build();

                SharePhotoContent content = new SharePhotoContent.Builder()
                        .addPhoto(sharePhoto)
                        .setShareHashtag(new ShareHashtag.Builder()
                                .setHashtag(shareHashtag)
                                .build())
                        .build();

                // The cast requires the host activity to be a MainActivity, not just any
                // PlaybackController.
                ShareDialog.show((MainActivity) listener, content);
            }
        }

    }

    /**
     * Same as the photo options dialog without the save entry, so index 0 is Facebook and index 1
     * is another app.
     */
    private void showShareOptions() {
        if (photo == null) {
            return;
        }

        String [] items = new String[] {
                getString(R.string.photo_dialog_share_on_facebook),
                getString(R.string.photo_dialog_share_with_other)};

        // User can share the photo on Facebook, with another app, or simply cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
        builder.setTitle(R.string.photo_dialog_image_option_title)
                .setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                shareOnFacebook();
                                break;
                            }
                            case 1: {
                                AppUtils.shareImage(getContext(), photo, shareHashtag);
                                break;
                            }
                            default:
                                dialog.cancel();
                        }
                    }
                });

        builder.create().show();
    }
}
