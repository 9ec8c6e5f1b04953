/*
 * Places its children in a two-by-two grid of image-shaped cells gathered around the grid's center
 * lines. Measuring gives each child one cell of the offered size and sizes the group as twice the
 * last child's size in each direction. Layout reads the drawable aspect of child 0, which must be
 * an ImageView with a drawable. That aspect sizes every cell, and that child's padding is used for
 * all of them. Each child's row and column come from its LayoutParams, where 1 means the first and
 * any other value the second.
 */
package de.bridarix.ddrbilderquiz;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class MyGridLayout extends ViewGroup {

	/**
	 * Read from styled attributes; they divide the group's width and height into cells.
	 */
	int columnCount;
	int rowCount;

	public MyGridLayout(Context context) {
		this(context, null);
	}

	/**
	 * The column and row counts both default to 1. A count of 0 would divide by zero in onMeasure
	 * and onLayout.
	 */
	public MyGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
		        R.styleable.GridLayout);
		columnCount = a.getInteger(R.styleable.GridLayout_columnCount, 1);
		rowCount  = a.getInteger(R.styleable.GridLayout_rowCount, 1);
		
		a.recycle();
	}

	public MyGridLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
		        R.styleable.GridLayout);
		columnCount = a.getInteger(R.styleable.GridLayout_columnCount, 1);
		rowCount  = a.getInteger(R.styleable.GridLayout_rowCount, 1);
		a.recycle();
	}

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// w and h are one cell's size. With two columns and two rows they are also the vertical
		// and horizontal center lines that every cell touches.
		int w = (r-l)/columnCount;
		int h =(b-t)/rowCount;
		int factorTopLeft;
		int factorBottomRight;
		int expectedWidth; 
		int calculatedheight;
		int calculatedWidth; 
		int expectedHeight;

		ImageView child1=(ImageView)getChildAt(0);
		
		float actualAspect = (1f*child1.getDrawable().getMinimumWidth()) / (1f*child1.getDrawable().getMinimumHeight());
		float expectedAspect = (1f*w)/(1f*h);

		// A drawable relatively wider than the cell fills the width minus padding and takes its
		// height from the aspect. For example, a 200 by 100 cell with a 300 by 100 drawable and no
		// padding has aspect 3, which is at least 2, giving 200 wide and round(200/3) = 67 high.
		if (actualAspect >= expectedAspect) {
			expectedWidth = w - child1.getPaddingLeft()-
	                child1.getPaddingRight();
			calculatedWidth = expectedWidth;

			expectedHeight = Math.round (calculatedWidth / actualAspect);
			calculatedheight = expectedHeight;
			factorTopLeft = 0;
			factorBottomRight = (calculatedheight-expectedHeight)/2;
			
		} else {
			// Otherwise the height fills the cell and factorTopLeft trims the width. For example,
			// a 200 by 100 cell with a square drawable gives height 100, width 200 and
			// factorTopLeft 200 - 100 = 100, leaving an image 100 wide.
			expectedHeight = h - child1.getPaddingTop() -
	                child1.getPaddingBottom();
			calculatedheight = expectedHeight;

			expectedWidth = Math.round(expectedHeight * expectedAspect);
			calculatedWidth = expectedWidth;
			factorTopLeft = (int) (calculatedWidth - expectedHeight * actualAspect);
			factorBottomRight = 0;
		}

		for (int i=0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// Row 1 cells end at the horizontal center line and grow upward. Column 1 cells end at
			// the vertical center line and grow left, so in the square example a column 1 cell
			// spans w-100 to w.
			if (lp.row==1)
			{
				if (lp.col==1)
				{
					child.layout((w-child1.getPaddingRight())-calculatedWidth+factorTopLeft,
							(h-child1.getPaddingBottom())-calculatedheight-factorBottomRight,
							(w-child1.getPaddingRight()),
							(h-child1.getPaddingBottom()));
				}else{
					child.layout(w+child1.getPaddingLeft(),
							(h-child1.getPaddingBottom())-calculatedheight-factorBottomRight,
							w+child1.getPaddingLeft()+calculatedWidth-factorTopLeft,
							(h-child1.getPaddingBottom()));
				}
			}else{
				if (lp.col==1)
				{
					child.layout((w-child1.getPaddingRight())-calculatedWidth+factorTopLeft,
							h+child1.getPaddingTop(),
							(w-child1.getPaddingRight()),
							h+child1.getPaddingTop()+calculatedheight);
				}else{
					child.layout(w+child1.getPaddingLeft(),
							h+child1.getPaddingTop(),
							w+child1.getPaddingLeft()+calculatedWidth-factorTopLeft,
							h+child1.getPaddingTop()+calculatedheight);								
				}
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode  = MeasureSpec.getMode(heightMeasureSpec);
		// Each child is measured against one cell of the size the superclass measured, keeping the
		// parent's spec modes.
		int width = getMeasuredWidth() / columnCount;
		int childWidth=0;
		int height = getMeasuredHeight() / rowCount;
		int childHeight=0;

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, widthSpecMode);
		heightMeasureSpec  = MeasureSpec.makeMeasureSpec(height, heightSpecMode);

		for (int i=0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(widthMeasureSpec, heightMeasureSpec);
			childHeight=child.getMeasuredHeight();
			childWidth=child.getMeasuredWidth();
		}
		
		// two cells wide and two cells high, sized by the last measured child
		setMeasuredDimension(childWidth*2, (childHeight)*2);
	}


	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without parameters wrap their content and fall into row 1, column 1.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	public class LayoutParams extends MarginLayoutParams {

		int col=1;
		int row=1;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridLayout_Layout);
			
			// The column and row both default to 1, the top-left cell.
			col = a.getInteger(R.styleable.GridLayout_Layout_layout_column, 1);
			row = a.getInteger(R.styleable.GridLayout_Layout_layout_row, 1);
			
			a.recycle();
		}

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
