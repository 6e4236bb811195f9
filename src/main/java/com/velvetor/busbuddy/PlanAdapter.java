/*
 * Renders each trip-plan instruction as a white 16sp row. Action words and stop or route words are
 * coloured red, and clock times and a leading "to" yellow, using HTML font tags converted by
 * HtmlCompat. The same patterns are then matched again on the plain text to enlarge them with
 * relative size spans.
 */
package com.velvetor.busbuddy;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.text.HtmlCompat;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlanAdapter extends ArrayAdapter<String>{

    Context context;
    List<String> instructions;
    LayoutInflater mInflater;

    public PlanAdapter (Context context, List<String> itemList) {
        super(context, R.layout.tripplanlayout,itemList);
        this.context = context;
        instructions = itemList;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        String item;

        // convertView is not reused, so every call inflates a new row.
        convertView = mInflater.inflate(R.layout.tripplanlayout, parent,false);
        TextView tv = (TextView)convertView.findViewById(R.id.label);
        tv.setTextSize(16);

        tv.setGravity(Gravity.CENTER_VERTICAL);
        item = instructions.get(position);

        // Trimming first lets the later ^to anchor match a line that starts with "to". Each
        // keyword keeps its trailing space or colon inside the red tag.
        item = item.trim().replaceAll("(Walk |walk |take |Take |Arrive |arrive |Depart |depart |Depart:|wait |Wait|Note: |note: |Start |Arrive:)", "<font color=red>$1</font>");

        item = item.replaceAll ("(stop | Stop|Station |station |route |Route )", "<font color=red>$1</font>");

        // Any digits:digits run, e.g. 7:45 or 12:05, turns yellow.
        item = item.replaceAll("(\\d+:\\d+)", "<font color=yellow>$1</font>");

        // Only a "to" at the very start matches, including the start of a longer word such as
        // "toward".
        item = item.replaceAll("(^to)", "<font color=yellow>$1</font>");

        System.out.printf(">>%s<<\n", item);

        // fromHtml removes the font tags, so the size passes below match only the visible text.
        Spannable spanned = new SpannableString(HtmlCompat.fromHtml(item, HtmlCompat.FROM_HTML_MODE_LEGACY));


        spanned = increaseFontSize (spanned, "(\\d+:\\d+)", (float) 1.8);

        // Same two keyword lists as the colour passes, so every red word is also enlarged 1.2
        // times.
        String regularInstructionRegex = "(Walk |walk |take |Take |Arrive |arrive |Depart |depart |Depart:|wait |Wait|Note: |note: |Start |Arrive:)|(stop | Stop|Station |station |route |Route )";
        spanned = increaseFontSize (spanned, regularInstructionRegex, (float) 1.2);


        spanned = increaseFontSize (spanned, "(^to)", (float) 1.6);

        tv.setTextColor(Color.parseColor("#ffffff"));
        tv.setText(spanned);

        return convertView;
    }

    /**
     * Adds a RelativeSizeSpan over each regex match and returns the same mutated spannable. For
     * example, proportion 1.8 on the 16sp row draws 7:45 at about 28.8sp.
     */
    public static Spannable increaseFontSize(Spannable spannable, String word, float proportion) {

        Pattern p = Pattern.compile(word);
        Matcher m = p.matcher(spannable);
        while (m.find()) {
            int startPos = m.start();
            int endPos = m.end();
            spannable.setSpan(new RelativeSizeSpan(proportion), startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }
}
