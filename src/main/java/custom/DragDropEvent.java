/*
 * Supports Android drag and drop with two nested types. DragShadowBuilder draws a given drawable
 * as a drag shadow two-thirds the size of the dragged view. DragEventListener is set as the drag
 * listener of target views and accepts only plain-text clips. It reports start, enter, exit, drop
 * and end to an OnProgressListener when one is set, and otherwise recolours the target view.
 */
package custom;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.DragEvent;
import android.view.View;

public class DragDropEvent {
	
	@SuppressLint("NewApi")
	public static class DragShadowBuilder extends android.view.View.DragShadowBuilder {
		 
		/**
		 * Static, so all builders share one drawable, and constructing a new builder replaces it
		 * for builders created earlier.
		 */
		private static Drawable shadow ;
		 
		public DragShadowBuilder(View v , Drawable drawable) {
			super(v);
			shadow = drawable;
		}

		@Override
		public void onProvideShadowMetrics(Point size, Point touch) {
			int width, height;
			// Integer division gives two-thirds of each side: a 300x150 view gives a 200x100
			// shadow, with the touch point at its centre, 100,50.
			width = getView().getWidth() * 2/3;
			height = getView().getHeight()* 2/3;
			shadow.setBounds(0, 0, width, height);
			size.set(width, height);
			touch.set(width/ 2, height/2);
		}
		
		@Override
		public void onDrawShadow(Canvas canvas) {
			shadow.draw(canvas);
		}
	}
	
	@SuppressLint("NewApi")
	public static class DragEventListener implements View.OnDragListener {
		
		/**
		 * 
		 * 简介：拖拽的响应事件接口
		 */
		public interface OnProgressListener {
			/**
			 * 开始
			 * 
			 * @param v
			 */
			public void OnStart(View v);

			/**
			 * 拖动进入相应的事件
			 * 
			 * @param v
			 */
			public void OnEntered(View v);

			/**
			 * 拖动移除相应事件
			 * 
			 * @param v
			 */
			public void OnExited(View v);

			/**
			 * 放下的相应动作
			 * 
			 * @param v
			 */
			public void OnDrop(View v, CharSequence dragData);

			/**
			 * 拖动的结束响应事件
			 * 
			 * @param v
			 * @param result
			 */
			public void OnEventEnded(View v, boolean result);
		}

		private OnProgressListener mOnProgressListener = null;
		private View[] mReactionView = null;

		public DragEventListener() {

		}
		
		public DragEventListener(View[] v) {
			mReactionView = v;
			this.setOnReactionView(this.mReactionView);
		}
		
		public void setOnProgressListener(OnProgressListener listener) {
			mOnProgressListener = listener;
		}
		
		/**
		 * Each view in the array becomes a drop target; a null array or null element throws
		 * NullPointerException.
		 */
		public void setOnReactionView(final View[] v) {
			for (int i=0;i<v.length;i++) {
				 v[i].setOnDragListener(this); 
			}
		}
		
		public void setOnReactionView(final View v) {
			v.setOnDragListener(this); 
		}
		
		
		public boolean onDrag(View v, DragEvent event) {
			boolean ret = false;
			final int action = event.getAction();
			
			switch (action) {
				case DragEvent.ACTION_DRAG_STARTED:
					System.out.println("Action drag started...");
					// Returning true accepts the drag for this view. A view that returns false for
					// a non-plain-text clip is not a target for this drag's enter, location or
					// drop events.
					if (event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
						if (this.mOnProgressListener != null) {
							mOnProgressListener.OnStart(v);
						} else {
							v.setBackgroundColor(Color.BLUE);
						}
						v.invalidate();
						ret = true;
					} else {
						ret = false;
					}
					break;
				case DragEvent.ACTION_DRAG_ENTERED:
					System.out.println("Action drag entered...");
					if (this.mOnProgressListener != null) {
						mOnProgressListener.OnEntered(v);
					} else {
						v.setBackgroundColor(Color.GREEN);
					}
					v.invalidate();
					ret =  true;
			        break;
				// Location updates need no visual change but still return true.
				case DragEvent.ACTION_DRAG_LOCATION:
					ret =  true;
			        break;
				case DragEvent.ACTION_DRAG_EXITED:                                                              
					System.out.println("Action drag exited...");
					if (this.mOnProgressListener != null) {
						mOnProgressListener.OnExited(v);
					} else {
						v.setBackgroundColor(Color.BLUE);
					}
					v.invalidate();
					ret =  true;
					break;
				case DragEvent.ACTION_DROP:  
					System.out.println("Action drop...");
					// Only the first clip item is read, and getText is null when that item holds a
					// URI or intent instead of text.
					final ClipData.Item item = event.getClipData().getItemAt(0);
			        final CharSequence dragData = item.getText();
			        if (this.mOnProgressListener != null) {
						mOnProgressListener.OnDrop(v, dragData);
					} else {
						v.setBackgroundColor(Color.BLUE);
					}
			        v.invalidate();
					ret = true;
					break;
				case DragEvent.ACTION_DRAG_ENDED:                                                                  
			        System.out.println("Action drag ended...");
			        if (this.mOnProgressListener != null) {
						// getResult reports whether the drop target returned true for ACTION_DROP,
						// and this listener always returns true there.
						mOnProgressListener.OnEventEnded(v, event.getResult());
					} else {
						v.setBackgroundColor(Color.WHITE);
						
						if (event.getResult()) {
							System.out.println("The drop was handled!");
						} else {
							System.out.println("The drop didn't work!");   
						}
					}
					v.invalidate();
			        ret =  true;
					break;
				default:
					System.out.println("Unknown action type received by DragEventListener!");               
				break;
			}
			return ret;
		}
		
	}

}
