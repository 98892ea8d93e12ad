package com.valdemex.groundhopperfree;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.valdemex.ghlib.Ground;
import com.valdemex.ghlib.GroundhopperApplication;

import java.util.ArrayList;

/**
 * The marker of one ground on the map. MapViewActivity makes one overlay per ground and sets
 * thisGround and ctx. A tap on the marker shows the ground in a small popup; a tap on the popup
 * opens the ground's page.
 */
public class GroundhopperItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private GroundhopperApplication delegate;
	private Drawable marker;
	public Ground thisGround;
	public Context ctx;

	public GroundhopperItemizedOverlay(Drawable defaultMarker, MapView mv, GroundhopperApplication app) {
		super(boundCenterBottom(defaultMarker));
		delegate = app;
		marker = defaultMarker;
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = mOverlays.get(index);
		final Dialog dialog = new Dialog(ctx);
		dialog.setContentView(R.layout.groundpopup);
		dialog.setTitle("");
		TextView nameLabel = (TextView) dialog.findViewById(R.id.groundName);
		nameLabel.setText(item.getTitle());
		TextView infoLabel = (TextView) dialog.findViewById(R.id.infolabel);
		infoLabel.setText(item.getSnippet());
		ImageView icon = (ImageView) dialog.findViewById(R.id.groundIcon);
		// The marker's own icon (on a friend's map it shows the friend's visits).
		icon.setImageDrawable(marker.getConstantState().newDrawable());
		View inner = dialog.findViewById(R.id.ground_inner_layout);
		inner.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				delegate.selectedGround = thisGround;
				Intent intent = new Intent(ctx, GroundLogoActivity.class);
				ctx.startActivity(intent);
			}
		});
		dialog.show();
		return true;
	}
}
