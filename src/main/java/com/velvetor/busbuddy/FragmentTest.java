/*
 * Shows the test_fragment layout with its text view set to a fixed sentence, and prints a line to
 * standard output on start, resume and pause before passing each event on to the base Fragment.
 */
package com.velvetor.busbuddy;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentTest extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to container itself.
        View view = inflater.inflate(R.layout.test_fragment, container, false);

        TextView myText = view.findViewById(R.id.my_frag_txt);
        myText.setText("This is a fragment");

        return view;
    }
    @Override
    public void onPause() {
        System.out.println("onPause in fragment");
        super.onPause();
    }
    @Override
    public void onResume() {
        System.out.println("onResume in fragment");
        super.onResume();
    }
    @Override
    public void onStart() {
        System.out.println("onStart in fragment");
        super.onStart();
    }
}
