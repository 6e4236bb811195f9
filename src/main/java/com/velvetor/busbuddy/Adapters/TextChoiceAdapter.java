/*
 * Binds ItemChoice entries to rows of the choose_from_list layout. getView inflates a row only
 * when no recycled view is passed in, caches its four text views in a ViewHolder stored as the
 * row's tag, and fetches them back when the row is reused. It then shows a single text line for
 * ITEM_CHOICE_LOCATION_TYPE entries, or two address lines for ITEM_CHOICE_LOCATION entries, and
 * hides the other views. getData returns the same list reference that the constructor received and
 * that getView reads from.
 */
package com.velvetor.busbuddy.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velvetor.busbuddy.Constants;
import com.velvetor.busbuddy.R;
import com.velvetor.busbuddy.model.ItemChoice;

import java.util.List;

public class TextChoiceAdapter extends ArrayAdapter<ItemChoice> {

    private final Context context;
    private LayoutInflater mInflater;
    /**
     * Same list object the caller passed in, so changes the caller makes to it are what getView
     * reads by position.
     */
    private List<ItemChoice> values;

    public List<ItemChoice> getData() {
        return values;
    }

    public TextChoiceAdapter(Context context, List<ItemChoice> values) {
        super(context, R.layout.choose_from_list, R.id.choice, values);
        this.context = context;
        this.values = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // reuse views
        ViewHolder holder;
        // The four findViewById lookups run once per inflated row; recycled rows take their views
        // from the tag instead.
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.choose_from_list, parent, false);
            // configure view holder

            holder = new ViewHolder();
            holder.text = rowView.findViewById(R.id.choice);
            holder.line2 = rowView.findViewById(R.id.otherinfo);
            holder.addrline1 = rowView.findViewById(R.id.addressline1);
            holder.addrline2 = rowView.findViewById(R.id.addressline2);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder)rowView.getTag();
        }


        ItemChoice choice = values.get(position);

        // Entries of any other choiceType leave the holder's views exactly as the recycled row had
        // them.
        if (choice.choiceType == Constants.ITEM_CHOICE_LOCATION_TYPE) {
            holder.text.setText(choice.textToDisplay);
            holder.text.setVisibility(View.VISIBLE);
            holder.line2.setVisibility(View.GONE);
            holder.addrline1.setVisibility(View.GONE);
            holder.addrline2.setVisibility(View.GONE);
        }

        if (choice.choiceType == Constants.ITEM_CHOICE_LOCATION) {

            holder.text.setVisibility(View.GONE);
            holder.line2.setVisibility(View.GONE);
            holder.addrline1.setVisibility(View.VISIBLE);
            holder.addrline2.setVisibility(View.VISIBLE);
            String addr = choice.textToDisplay;

            // Text before "|" is the venue line. After it, only the first two comma parts are
            // kept, e.g. "Hall|1 High St,Town,County" gives "Hall" and "1 High St, Town"; "Hall|"
            // gives an empty second line.
            if (addr.contains("|")) {
                // The limit of -1 keeps a trailing empty part, so "Hall|" still gives a second
                // element and venueaddr[1] exists.
                String[] venueaddr = addr.split("\\|", -1);
                holder.addrline1.setText(venueaddr[0]);
                String streetaddrComma = venueaddr[1];
                String[] streetaddrs = streetaddrComma.split(",");
                String streetaddr = streetaddrs[0];
                if (streetaddrs.length>1) {
                    streetaddr = streetaddr + ", " + streetaddrs[1];
                }
                holder.addrline2.setText(streetaddr);

            } else {
                // With no "|", the first comma part is the venue line and parts two and three form
                // the second line, e.g. "Hall,1 High St,Town,County" gives "Hall" and "1 High St,
                // Town".
                String[] addrs = addr.split(",");
                holder.addrline1.setText(addrs[0]);
                if (addrs.length>1) {
                    String streetaddr = addrs[1];
                    if (addrs.length>2) {
                        streetaddr = streetaddr + ", " + addrs[2];
                    }
                    holder.addrline2.setText(streetaddr);
                } else {
                    // A text with no comma clears the second line, so a recycled row does not keep
                    // an old address.
                    holder.addrline2.setText("");
                }
            }
        }

        return rowView;
    }

    static class ViewHolder {
        TextView text;
        TextView line2;
        TextView addrline1;
        TextView addrline2;

    }
}
