/*
 * One page of an introduction sequence showing a title, image and body text given as resource ids,
 * plus an optional close button. newInstance stores the values in the arguments Bundle, onCreate
 * copies them into the fields, and onCreateView applies them to the inflated views.
 */
package com.valterio.android.fragments;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valterio.android.R;

public class IntroductionFragment extends Fragment {

    /**
     * These keep 0 and false when the fragment is created without arguments.
     */
    private int _titleSource = 0;
    private int _imageSource = 0;
    private int _textSource = 0;
    private boolean _showCloseButton = false;

    /**
     * Resource ids are kept in the arguments Bundle, which the system hands back to a page it
     * recreates, and read into the fields in onCreate. A zero id makes the matching setter throw
     * Resources.NotFoundException.
     */
    public static IntroductionFragment newInstance(int titleSource, int imageSource, int textSource, boolean showCloseButton)
    {
        IntroductionFragment fragment = new IntroductionFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("titleSource", titleSource);
        arguments.putInt("imageSource", imageSource);
        arguments.putInt("textSource", textSource);

        arguments.putBoolean("showCloseButton", showCloseButton);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // Keys missing from the Bundle read back as 0 or false.
            _titleSource = arguments.getInt("titleSource");
            _imageSource = arguments.getInt("imageSource");
            _textSource = arguments.getInt("textSource");
            _showCloseButton = arguments.getBoolean("showCloseButton");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // With a null parent the container is ignored, so layout_ attributes on the layout's root
        // element get no parent params to apply to.
        View rootView = inflater.inflate(R.layout.fragment_introduction, null);

        TextView titleTextView = (TextView)rootView.findViewById(R.id.introTitle);
        ImageView imageView = (ImageView)rootView.findViewById(R.id.introImageView);
        TextView textView = (TextView)rootView.findViewById(R.id.introTextView);

        // All three setters share one try, so a failing title id also leaves the image and text
        // unset; the exception is only printed and the page is still returned.
        try {
            titleTextView.setText(_titleSource);
            imageView.setImageResource(_imageSource);
            textView.setText(_textSource);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        TextView closeButton = (TextView)rootView.findViewById(R.id.introCloseButton);
        // GONE removes the button from the layout; this class attaches no click handling to it.
        if (_showCloseButton) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        return rootView;
    }
}
