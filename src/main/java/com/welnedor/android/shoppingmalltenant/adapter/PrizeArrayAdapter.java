/*
 * Shows a list of Prize objects as list rows. Each row is inflated from the given layout, or a
 * recycled row is reused, and then filled with the name, a date label built from the current date,
 * the description, the inventory text and an icon loaded through ImageLoader. getItemId reports
 * each prize's own id instead of its position.
 */
package com.welnedor.android.shoppingmalltenant.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedor.android.shoppingmalltenant.R;
import com.welnedor.android.shoppingmalltenant.data.Prize;
import com.welnedor.android.shoppingmalltenant.utility.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class PrizeArrayAdapter extends ArrayAdapter<Prize> {

    /**
     * Unpadded month and day pattern, so for example the fifth of March formats as "3月5日".
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("M月d日");

    private int resourceId;
    private Context context;
    private List<Prize> prizes;

    /**
     * Keeps its own reference to the same list handed to super, so getView and getItemId index the
     * list the caller passed in.
     */
    public PrizeArrayAdapter(Context context, int resourceId, List<Prize> prizes) {
        super(context, resourceId, prizes);
        this.resourceId = resourceId;
        this.context = context;
        this.prizes = prizes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemLayoutView = convertView;
        // Inflates only when the list offers no recycled row; attachToRoot is false because the
        // list view attaches the returned row itself.
        if (itemLayoutView == null) {
            // The cast requires the context given to the constructor to be an Activity, otherwise
            // it throws ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            itemLayoutView = inflater.inflate(resourceId, parent, false);
        }
        TextView textViewName = (TextView) itemLayoutView.findViewById(R.id.tv_name);
        TextView textViewDate = (TextView) itemLayoutView.findViewById(R.id.tv_date);
        TextView textViewDetails = (TextView) itemLayoutView.findViewById(R.id.tv_details);
        TextView textViewInventory = (TextView) itemLayoutView.findViewById(R.id.tv_inventory);
        ImageView imageViewIcon = (ImageView) itemLayoutView.findViewById(R.id.iv_icon);

        Prize prize = prizes.get(position);

        textViewName.setText(prize.prizeName);
        textViewDate.setText("时间：" + simpleDateFormat.format(new Date()));
        textViewDetails.setText("详情：" + prize.prizeDescription);
        // An inventory of -1 gets a fixed label instead of a count; any other value is shown as a
        // number, e.g. 5 becomes "5个".
        if (prize.prizeInventory == -1)
            textViewInventory.setText("无限换领");
        else
            textViewInventory.setText(String.format("%d个", prize.prizeInventory));

        // The icon is loaded asynchronously into the row's ImageView using the shared display
        // options from Utility.
        ImageLoader.getInstance().displayImage(prize.prizeIcon, imageViewIcon, Utility.displayImageOptions);
        return itemLayoutView;
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the Prize's prizeId field, not from the position, so click handlers
        // receive the prize's id.
        return prizes.get(position).prizeId;
    }

}
