/*
 * Binds SongEntry items to recycled list rows that show a title, an optional caption, an optional
 * music icon, a selection checkbox and a striped background. getView inflates the layout only when
 * no view is recycled and caches the child views in a ViewHolder kept as the row's tag. Each later
 * bind resets text size, alignment, icon, checkbox and background from the adapter fields and from
 * LibrarySettings, which is read on every bind. Clicking an icon looks up the holder's current
 * position and passes that entry to the OnItemActionListener.
 */
package com.quabevel.mobilesheetspro.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quabevel.mobilesheetspro.common.DrawableIds;
import com.quabevel.mobilesheetspro.common.LayoutIds;
import com.quabevel.mobilesheetspro.common.ViewIds;
import com.quabevel.mobilesheetspro.settings.LibrarySettings;

import java.util.ArrayList;

public class ComplexListAdapter extends SelectableListAdapter {
	/**
	 * Holds the child views found once per inflated row. position is rewritten on every bind so
	 * that a recycled row reports the entry it currently shows, and offIcon/onIcon are this row's
	 * own copies of the shared icons, created the first time they are needed.
	 */
	static class ViewHolder {
		CheckBox 	checkBox = null;

		TextView 	titleView = null;
		TextView 	captionView = null;

        ImageView   iconView = null;
        int			position = 0;

        Drawable    offIcon = null;
        Drawable    onIcon = null;
	}

    public interface OnItemActionListener {
        void onItemAction(SongEntry entry);
    }

    /**
     * Shared template icons, mutated after loading so their state is separate from other users of
     * the same resource; rows never draw these directly but copy them through getConstantState.
     */
    protected final Drawable iconOff;
    protected final Drawable iconOn;
    protected ComplexListAdapter.OnItemActionListener itemListener;

    /**
     * Indexed by LibrarySettings.alternateRowColor, and striping only runs for an index above 0,
     * so the transparent entry at 0 is never applied.
     */
    protected int[] rowColors;

    protected float textSize;
    protected boolean showCaption;
    protected boolean stripeRows;

    protected int layoutRes;

	protected LayoutInflater inflater;

	public ComplexListAdapter(Context ctx, ArrayList<SongEntry> items, float textSize) {
		// Captions are shown unless the library is set to simple song titles.
		this(ctx, items, textSize, !LibrarySettings.showSimpleSongTitles);
	}

    public ComplexListAdapter(Context ctx, ArrayList<SongEntry> items, float textSize, boolean showCaption) {
        rowColors = new int[] { Color.TRANSPARENT, 0xfff5f5f5, 0xfff0f0f0, 0xffc5c5c5};
        this.textSize = 18;
        this.showCaption = true;
        stripeRows = true;
        layoutRes = 0;
        this.items = items;
        this.inflater = LayoutInflater.from(ctx);

        iconOff = ContextCompat.getDrawable(ctx, DrawableIds.has_music);
        if( iconOff != null ) {
            iconOff.mutate();
        }

        iconOn = ContextCompat.getDrawable(ctx, DrawableIds.has_music2);
        if( iconOn != null ) {
            iconOn.mutate();
        }

        this.textSize = textSize;
        this.showCaption = showCaption;

        // The layout follows the caption flag, so with showCaption false the small layout is used
        // and no caption view is ever looked up.
        this.layoutRes = this.showCaption ? LayoutIds.list_complex : LayoutIds.list_complex_small;
    }

	public ComplexListAdapter(Context ctx, ArrayList<SongEntry> items, float textSize,
                              boolean showCaption, int layout) {
        this(ctx, items, textSize, showCaption );

        // An explicit layout replaces the one chosen from showCaption.
        this.layoutRes = layout;
	}

	public void setOnItemActionListener(ComplexListAdapter.OnItemActionListener listener) {

        this.itemListener = listener;
    }

    @Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int position) {
		// Out-of-range positions give null instead of throwing.
		if( position < 0 || position >= this.items.size() )
			return null;

		return this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever the list order changes.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ComplexListAdapter.ViewHolder holder = null;
		if (convertView == null) {
			convertView = this.inflater.inflate(this.layoutRes, parent, false);
			holder = new ComplexListAdapter.ViewHolder();
			
			holder.checkBox = (CheckBox)convertView.findViewById(ViewIds.list_checkbox);
			holder.titleView = (TextView)convertView.findViewById(ViewIds.list_complex_title);
			// Without captions captionView stays null, and every caption step below checks for
			// that.
			if( this.showCaption ) holder.captionView = (TextView)convertView.findViewById(ViewIds.list_complex_caption);
            holder.iconView = convertView.findViewById(ViewIds.list_complex_icon);
			convertView.setTag(holder);
            if( holder.iconView != null ) {
                // The icon is tagged with the holder so the click handler can read the row's
                // current position at click time.
                holder.iconView.setTag(holder);
            }
		}
		else {
			holder = (ComplexListAdapter.ViewHolder)convertView.getTag();
		}
		
		SongEntry item = this.items.get(position);
		holder.titleView.setText(item.getTitle());
		
		float txtSize = this.textSize;
		// 18 is taken as the layout's own size, so sizes are only set for other values; for
		// example 16 gives a title of 16 and a caption of 13.
		if( txtSize != 18 ) {
			holder.titleView.setTextSize(txtSize);
			// Caption text is drawn slightly smaller than the title
			if( holder.captionView != null ) holder.captionView.setTextSize(0.8125f * txtSize);
		}
		
		// 0 = left, 1 = centered, anything else = right
		int align = LibrarySettings.textAlignment;
		// Alignment 0 leaves gravity as it is, so nothing resets it to left.
		if( align != 0 ) {
			if( align == 1 ) {
				if( holder.titleView.getGravity() != Gravity.CENTER_HORIZONTAL ) holder.titleView.setGravity(Gravity.CENTER_HORIZONTAL);
				if( holder.captionView != null && holder.captionView.getGravity() != Gravity.CENTER_HORIZONTAL ) holder.captionView.setGravity(Gravity.CENTER);
			}
			else {
				if( holder.titleView.getGravity() != Gravity.RIGHT ) holder.titleView.setGravity(Gravity.RIGHT);
				if( holder.captionView != null && holder.captionView.getGravity() != Gravity.RIGHT ) holder.captionView.setGravity(Gravity.RIGHT);				
			}
		}
		
		if(this.showCaption && holder.captionView!= null)
		    holder.captionView.setText(item.getCaption());
		
		// Refreshed on every bind because the same recycled view serves different rows.
		holder.position = position;

        if( holder.iconView != null ) {
            boolean hasIcon = item.hasIcon();
            boolean altIcon = item.isAlternateIcon();

            Drawable icon = null;
            // With hasIcon false, icon stays null and the icon is hidden further down; otherwise
            // the matching copy is made once per holder and reused on later binds.
            if( hasIcon ) {
                if( altIcon ) {
                    if( holder.onIcon == null && this.iconOn != null ) {
                        Drawable.ConstantState state = this.iconOn.getConstantState();
                        if( state != null ) {
                            holder.onIcon = state.newDrawable();
                        }
                    }
                    icon = holder.onIcon;
                }
                else {
                    if( holder.offIcon == null && this.iconOff != null ) {
                        Drawable.ConstantState state = this.iconOff.getConstantState();
                        if( state != null ) {
                            holder.offIcon = state.newDrawable();
                        }
                    }
                    icon = holder.offIcon;
                }
            }

            holder.iconView.setImageDrawable(icon);

            if( hasIcon ) {
               // The lambda captures no position and reads the tag when clicked, so it follows
               // whatever row the view is bound to.
               holder.iconView.setOnClickListener(view -> {
                   Object obj = view.getTag();
                   if( obj != null ) {
                       ComplexListAdapter.ViewHolder vh = (ComplexListAdapter.ViewHolder)obj;
                       if (itemListener != null) {
                           itemListener.onItemAction(items.get(vh.position));
                       }
                   }
               });
            } else {
                holder.iconView.setOnClickListener(null);
            }

            // The icon is hidden whenever no drawable ended up set, including when a constant
            // state could not be obtained.
            int visibility = View.GONE;
            if( holder.iconView.getDrawable() != null ) {
                visibility = View.VISIBLE;
            }

            // setVisibility is skipped when the state already matches.
            if( visibility != holder.iconView.getVisibility() ) {
                holder.iconView.setVisibility(visibility);
            }
        }
		
		if( selectionMode ) {
			// Entries without a song hide the checkbox.
			if (holder.checkBox != null && this.items.get(position).song != null) {
				holder.checkBox.setTag(item); 
				holder.checkBox.setChecked(item.checked);
                if( holder.checkBox.getVisibility() != View.VISIBLE ) {
                    holder.checkBox.setVisibility(View.VISIBLE);
                }
			}
			else if (holder.checkBox != null && holder.checkBox.getVisibility() != View.GONE) {
				holder.checkBox.setVisibility(View.GONE);
			}
		}
		else {
			if( holder.checkBox != null && holder.checkBox.getVisibility() != View.GONE ) {
                holder.checkBox.setVisibility(View.GONE);
			}
		}

        if( stripeRows ) {
            int rowColorIndex = LibrarySettings.alternateRowColor;
            if( rowColorIndex > 0) {
                // Odd positions take the chosen stripe colour and even ones take -1, which is
                // opaque white as a colour int; for example index 2 gives position 3 0xfff0f0f0
                // and position 4 white.
                int bgcolor = (position % 2) > 0 ? rowColors[rowColorIndex] : -1;
                Drawable background = convertView.getBackground();
                // An existing HighlightDrawable is kept and only recoloured when its paint colour
                // differs, so a new background is made just once per view.
                if( background != null && background instanceof HighlightDrawable ) {
                    HighlightDrawable hd = (HighlightDrawable)background;
                    if( hd.paint.getColor() != bgcolor ) {
                        hd.setColor(bgcolor);
                    }
                }
                else {
                    convertView.setBackgroundDrawable(new HighlightDrawable(bgcolor, 0xff90caf9));
                }
            }
        }
			
		return (convertView);
	}

    @Override
    protected void onItemSelectionChanged(View view, int position, boolean checked) {
        // The view must be a row made by getView, since its tag is cast to ViewHolder.
        ViewHolder holder = (ViewHolder)view.getTag();
        holder.checkBox.setChecked(checked);
    }
}
