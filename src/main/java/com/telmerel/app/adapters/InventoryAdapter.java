/*
 * Shows the inventory of the game in play as RecyclerView items. The item list is not held here:
 * it is read from GamePlayAdapter.get() on every count, bind and click. An enabled item loads its
 * icon clipped by a mask bitmap, and shows a play marker for audio or video; a disabled item shows
 * no icon and ignores clicks. A click frames the item, restores the previously framed one, toggles
 * play and pause for audio, and passes the position to the listener.
 */
package com.telmerel.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telmerel.app.R;
import com.telmerel.app.data.GameInventory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

public class InventoryAdapter extends RecyclerView.Adapter<InventoryAdapter.InventoryViewHolder> {

  private final OnItemClickListener listener;
  /**
   * Each bind passes a copy of the mask, because the transformation recycles the one it is given.
   */
  private final Bitmap mask;
  private final RecyclerView recyclerView;
  /**
   * -1 means no item has been clicked yet.
   */
  private int prevClickPosition = -1;

  public InventoryAdapter(RecyclerView recyclerView, OnItemClickListener listener) {
    super();
    this.recyclerView = recyclerView;
    this.listener = listener;

    Context context = recyclerView.getContext();
    mask = BitmapFactory.decodeResource(context.getResources(), R.drawable.game_play_inventory_item_mask);
  }

  public interface OnItemClickListener {
    void onItemClick(int position);
  }

  @Override
  public InventoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater
        .from(parent.getContext())
        .inflate(R.layout.game_play_inventory_item, parent, false);

    return new InventoryViewHolder(view);
  }

  @Override
  public void onBindViewHolder(InventoryViewHolder holder, int position) {
    GameInventory inventory = GamePlayAdapter.get().getInventories().get(position);
    // Binding always hides the frame and the pause icon, even for the item in prevClickPosition.
    holder.frame.setVisibility(View.INVISIBLE);

    // Stored on the holder so that onClick can ignore disabled items.
    holder.enabled = GameInventory.TRIGGER_DEFAULT.equals(inventory.itemTrigger) || GamePlayAdapter.get().isInventoryEnabled(inventory);

    holder.pause.setVisibility(View.INVISIBLE);
    if (holder.enabled) {
      holder.play.setVisibility(GameInventory.KIND_AUDIO.equals(inventory.kind) || GameInventory.KIND_VIDEO.equals(inventory.kind) ? View.VISIBLE : View.INVISIBLE);
    } else {
      holder.play.setVisibility(View.INVISIBLE);
    }

    if (holder.enabled) {
      Picasso.with(holder.image.getContext())
          .load(inventory.iconUrl)
          .resize(mask.getWidth(), mask.getHeight())
          .centerCrop()
          .transform(new InventoryMaskTransformation(mask.copy(mask.getConfig(), false)))
          .into(holder.image);
    } else {
      // a recycled row shows the locked background, not the icon it was last bound to
      Picasso.with(holder.image.getContext()).cancelRequest(holder.image);
      holder.image.setImageDrawable(null);
    }
  }

  @Override
  public int getItemCount() {
    return GamePlayAdapter.get().getInventories().size();
  }

  private void onItemClick(int position) {
    // reset the previously selected item
    if (prevClickPosition > -1 && prevClickPosition != position) {
      GameInventory prevInventory = GamePlayAdapter.get().getInventories().get(prevClickPosition);
      InventoryViewHolder prevViewHolder = (InventoryViewHolder) recyclerView.findViewHolderForLayoutPosition(prevClickPosition);
      if (prevViewHolder != null) {
        prevViewHolder.frame.setVisibility(View.INVISIBLE);
        prevViewHolder.pause.setVisibility(View.INVISIBLE);
        prevViewHolder.play.setVisibility(GameInventory.KIND_AUDIO.equals(prevInventory.kind) || GameInventory.KIND_VIDEO.equals(prevInventory.kind) ? View.VISIBLE : View.INVISIBLE);
      } else {
        // scrolled out of view: reset when it is bound again
        notifyItemChanged(prevClickPosition);
      }
    }

    prevClickPosition = position;
    GameInventory inventory = GamePlayAdapter.get().getInventories().get(position);
    InventoryViewHolder holder = (InventoryViewHolder) recyclerView.findViewHolderForLayoutPosition(position);
    holder.frame.setVisibility(View.VISIBLE);

    // toggle between play and pause icons for audio items
    if (GameInventory.KIND_AUDIO.equals(inventory.kind)) {
      // Pause takes play's old visibility, then play flips. So a visible play icon becomes a
      // visible pause icon, and the next click reverses it. Video items only get the frame.
      holder.pause.setVisibility(holder.play.getVisibility());
      holder.play.setVisibility(holder.play.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
    }

    // The listener may be null; the selection is still updated.
    if (listener != null) {
      listener.onItemClick(position);
    }
  }

  static class InventoryMaskTransformation implements Transformation {

    final Bitmap mask;

    public InventoryMaskTransformation(Bitmap mask) {
      super();
      this.mask = mask;
    }

    @Override
    public Bitmap transform(Bitmap source) {
      Bitmap destination = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), source.getConfig());
      Canvas canvas = new Canvas(destination);
      Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

      canvas.drawBitmap(source, 0, 0, null);
      canvas.drawBitmap(mask, 0, 0, paint);
      paint.setXfermode(null);

      // The mask copy is used once. The source is recycled because a new bitmap is returned.
      mask.recycle();
      source.recycle();

      return destination;
    }

    @Override
    public String key() {
      return "inventoryMaskTransformation";
    }
  }

  /**
   * Not static, so onClick can call the adapter's onItemClick.
   */
  public class InventoryViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {

    @InjectView(R.id.game_play_inventory_item_image)
    ImageView image;
    @InjectView(R.id.game_play_inventory_item_frame)
    ImageView frame;
    @InjectView(R.id.game_play_inventory_item_play)
    ImageView play;
    @InjectView(R.id.game_play_inventory_item_pause)
    ImageView pause;

    boolean enabled;

    public InventoryViewHolder(View itemView) {
      super(itemView);
      ButterKnife.inject(this, itemView);

      // Only the image takes clicks, not the rest of the row.
      image.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
      // enabled is set in onBindViewHolder, so clicks on a locked item are ignored.
      if (enabled) {
        onItemClick(getPosition());
      }
    }
  }
}
