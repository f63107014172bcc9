/*
 * Shows one stored key's login, password, email, URL and description, read from the database using
 * the id passed in the fragment arguments. newInstance packs the list index and key id into the
 * arguments. onCreateView binds the text views and wires the copy, open-URL and show/hide-password
 * buttons. onResume then calls fillDataFromKey, so the fields are refilled from the database each
 * time the fragment returns to the foreground. The buttons act on whatever text the views
 * currently hold rather than reading the key again.
 */
package ch.tordevia.passsecurium.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.tordevia.passsecurium.R;
import ch.tordevia.passsecurium.core.model.Key;
import ch.tordevia.passsecurium.core.persistance.DatabaseConnector;
import ch.tordevia.passsecurium.core.util.ClipboardUtil;
import ch.tordevia.passsecurium.core.util.DeviceFormFactor;

/**
 * Fragment s dannymi klyucha
 */
public class KeyDetailsFragment extends BaseFragment {
    /**
     * Login polzovatelya
     */
    private TextView mLoginTextView;

    /**
     * Parol polzovatelya
     */
    private TextView mPassTextView;

    /**
     * Polzovatelskii email
     */
    private TextView mEmailTextView;

    /**
     * Url resursa, v kotorom argumentirovan parol i login.
     */
    private TextView mUrlTextView;

    /**
     * Opisanie klyucha
     */
    private TextView mDescriptionTextView;

    /**
     * Sozdanie fragmenta po indeksu i identifikatoru klyucha
     */
    public static KeyDetailsFragment newInstance(int index, String keyId) {
        // Uses the "index" and "id" argument keys that getShownIndex and fillDataFromKey read
        // back, and that the list fragment compares against when deciding whether to reuse an
        // existing details pane.
        KeyDetailsFragment f = new KeyDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        args.putString("id", keyId);
        f.setArguments(args);
        return f;
    }


    /**
     * Poluchit indeksy zdelannogo pokazaniya
     */
    public int getShownIndex() {
        // Falls back to 0 when the "index" argument is absent. It expects the arguments bundle to
        // be set, as newInstance does, because getArguments returns null otherwise.
        return getArguments().getInt("index", 0);
    }

    /**
     * Sozdanie Veiwdetails
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stays null when there is no container. In that case no views are bound, and
        // fillDataFromKey later skips filling the fields because mLoginTextView is null.
        View root = null;
        if (container != null) {
            root = inflater.inflate(R.layout.key_details_main_layout, null);
            mLoginTextView = (TextView) root.findViewById(R.id.keyDetailsScreenUsernameValue);
            mPassTextView = (TextView) root.findViewById(R.id.keyDetailsScreenPasswordValue);
            mEmailTextView = (TextView) root.findViewById(R.id.keyDetailsScreenEmailValue);
            mUrlTextView = (TextView) root.findViewById(R.id.keyDetailsScreenUrlValue);
            mDescriptionTextView = (TextView) root.findViewById(R.id.keyDetailsScreenDescriptionValue);

            View copyLoginButton = root.findViewById(R.id.keyDetailsScreenCopyLoginButton);
            copyLoginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies the displayed text rather than making a fresh database read, so it
                    // matches what fillDataFromKey last set.
                    ClipboardUtil.copyToClipboardWithToast(getActivity(), getString(R.string.login_was_copied), mLoginTextView.getText().toString());
                }
            });

            View copyPassButton = root.findViewById(R.id.keyDetailsScreenCopyPassButton);
            copyPassButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtil.copyToClipboardWithToast(getActivity(), getString(R.string.password_was_copied), mPassTextView.getText().toString());
                }
            });

            View copyEmailButton = root.findViewById(R.id.keyDetailsScreenCopyEmailButton);
            copyEmailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardUtil.copyToClipboardWithToast(getActivity(), getString(R.string.email_was_copied), mEmailTextView.getText().toString());
                }
            });

            View copyUrlButton = root.findViewById(R.id.keyDetailsScreenCopyUrlButton);
            copyUrlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = mUrlTextView.getText().toString();
                    if (!url.startsWith("https://") && !url.startsWith("http://")){
                        url = "http://" + url;
                    }
                    Intent openWebBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(openWebBrowserIntent);
                }
            });

            View keyDetailsScreenEyeButton = root.findViewById(R.id.keyDetailsScreenEyeButton);
            keyDetailsScreenEyeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click alternates between class text with the visible-password variation
                    // and class text with the password variation. The first click shows the
                    // password unless the layout already sets the visible variation.
                    if (mPassTextView.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
                        mPassTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    } else {
                        mPassTextView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                }
            });
        }
        return root;
    }


    /**
     * Zapolnenie dannyh pri vozobnovlenii
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made on another screen once the user comes
        // back to this one.
        fillDataFromKey();
    }

    /**
     * Zapolnenie dannyh iz bazy dannyh
     */
    private void fillDataFromKey() {
        // A missing "id" argument becomes an empty string. If no key is found, the method leaves
        // both the title and the fields untouched.
        Key key = DatabaseConnector.getInstance().getKey(getActivity(), getArguments().getString("id", ""));
        if (key != null) {
            // The activity title is replaced with the key title except when DeviceFormFactor
            // reports a tablet and the configuration is landscape.
            if (!(DeviceFormFactor.isTablet(getActivity()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                getActivity().setTitle(key.getTitle());
            }

            // Checking only the login view is enough because onCreateView binds all five views
            // together or none of them.
            if (mLoginTextView != null) {
                mLoginTextView.setText(key.getUsername(getActivity()));
                mPassTextView.setText(key.getPassword(getActivity()));
                mUrlTextView.setText(key.getUrl());
                mEmailTextView.setText(key.getEmail());

                // An empty description clears the field. A non-empty one is rendered as HTML.
                if (!TextUtils.isEmpty(key.getDescription())) {
                    mDescriptionTextView.setText(Html.fromHtml(key.getDescription()));
                } else {
                    mDescriptionTextView.setText("");
                }
            }
        }
    }
}
