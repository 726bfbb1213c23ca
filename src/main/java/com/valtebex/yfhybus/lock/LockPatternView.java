/*
 * ACTION_DOWN clears the grid, and handleMove starts a pattern only once the finger enters a cell
 * circle. From then on, each new cell hit goes through detectAndAddHit, which also adds an
 * unchosen cell lying halfway between. mPattern holds the cells in order and mPatternDrawLookup
 * marks the chosen ones, so each cell is added at most once. ACTION_UP hands a non-empty pattern
 * to the listener and keeps it drawn until clearPattern or the next touch, and onDraw paints from
 * these two structures in the colour of the display mode.
 */
package com.valtebex.yfhybus.lock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A square 3x3 gesture grid. The finger joins cells into a pattern; lifting it reports the pattern
 * to the OnPatternListener. A pattern is stored as the digits of its cells, row * 3 + column.
 */
public class LockPatternView extends View {

	/**
	 * A grid position compared by value. hashCode is the same row * 3 + column index that
	 * patternToString writes, so the nine cells of the grid never collide.
	 */
	public static class Cell {
		private final int row;
		private final int column;

		Cell(int row, int column) {
			this.row = row;
			this.column = column;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Cell)) {
				return false;
			}
			Cell cell = (Cell) o;
			return row == cell.row && column == cell.column;
		}

		@Override
		public int hashCode() {
			return row * 3 + column;
		}
	}

	/** Correct and Animate draw the pattern in blue, Wrong in red. */
	public enum DisplayMode {
		Correct, Animate, Wrong
	}

	/**
	 * Called from onTouchEvent. onPatternCellAdded and onPatternDetected receive the view's own
	 * live list, which the next touch clears, so a listener that keeps it must copy it.
	 */
	public interface OnPatternListener {
		void onPatternStart();

		void onPatternCleared();

		void onPatternCellAdded(List<Cell> pattern);

		void onPatternDetected(List<Cell> pattern);
	}

	private static final int COLOR_NORMAL = 0xffb0b0b0;
	private static final int COLOR_CORRECT = 0xff1e6fd9;
	private static final int COLOR_WRONG = 0xffe53935;

	private OnPatternListener mOnPatternListener;
	private ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
	/**
	 * Each flag is true exactly for the cells in mPattern, which answers "already chosen" without
	 * searching the list.
	 */
	private boolean[][] mPatternDrawLookup = new boolean[3][3];
	private DisplayMode mPatternDisplayMode = DisplayMode.Correct;
	private boolean mInputEnabled = true;
	/**
	 * True from the first cell hit until the finger lifts or the gesture is cancelled; while it is
	 * set, onDraw draws a line to the finger.
	 */
	private boolean mPatternInProgress = false;
	/**
	 * Last finger position, where that line ends.
	 */
	private float mInProgressX = -1;
	private float mInProgressY = -1;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mDensity;

	public LockPatternView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDensity = getResources().getDisplayMetrics().density;
	}

	public void setOnPatternListener(OnPatternListener onPatternListener) {
		mOnPatternListener = onPatternListener;
	}

	public void setDisplayMode(DisplayMode displayMode) {
		mPatternDisplayMode = displayMode;
		invalidate();
	}

	/**
	 * Does not call the listener; onTouchEvent reports onPatternCleared itself after calling this.
	 */
	public void clearPattern() {
		mPattern.clear();
		mPatternDrawLookup = new boolean[3][3];
		mPatternDisplayMode = DisplayMode.Correct;
		mPatternInProgress = false;
		invalidate();
	}

	public void enableInput() {
		mInputEnabled = true;
	}

	/**
	 * For example, the cells (0,0), (1,1) and (2,2) give "048".
	 */
	public static String patternToString(List<Cell> pattern) {
		StringBuilder builder = new StringBuilder();
		for (Cell cell : pattern) {
			builder.append(cell.row * 3 + cell.column);
		}
		return builder.toString();
	}

	/**
	 * Reverses patternToString: each character is a digit from 0 to 8, so "048" gives (0,0), (1,1)
	 * and (2,2).
	 */
	public static List<Cell> stringToPattern(String string) {
		List<Cell> pattern = new ArrayList<Cell>();
		for (int i = 0; i < string.length(); i++) {
			int digit = string.charAt(i) - '0';
			pattern.add(new Cell(digit / 3, digit % 3));
		}
		return pattern;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no size limit the view asks for 300 dp; otherwise it takes the size it is given,
		// and the smaller side sets both sides to keep it square.
		int defaultSize = (int) (300 * mDensity);
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? defaultSize
				: MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? defaultSize
				: MeasureSpec.getSize(heightMeasureSpec);
		int size = Math.min(width, height);
		setMeasuredDimension(size, size);
	}

	private float cellWidth() {
		// Padding is left out, and the remaining width is split into three equal columns.
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
	}

	private float cellHeight() {
		return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
	}

	private float centerX(int column) {
		// Left padding, then the whole columns before this one, then half a cell. With no padding
		// and a width of 300, column 2 is centred at 250.
		return getPaddingLeft() + column * cellWidth() + cellWidth() / 2f;
	}

	private float centerY(int row) {
		return getPaddingTop() + row * cellHeight() + cellHeight() / 2f;
	}

	/** The cell whose circle holds the point, if it is not in the pattern yet. */
	private Cell checkForNewHit(float x, float y) {
		// A hit counts within 35% of the smaller cell side, a little wider than the 30% ring that
		// onDraw paints.
		float radius = Math.min(cellWidth(), cellHeight()) * 0.35f;
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				float dx = x - centerX(column);
				float dy = y - centerY(row);
				// Chosen cells are skipped, so passing over one again adds nothing.
				if (dx * dx + dy * dy <= radius * radius && !mPatternDrawLookup[row][column]) {
					return new Cell(row, column);
				}
			}
		}
		return null;
	}

	/** Adds the cell hit at the point, and first the cell passed over on the way there. */
	private Cell detectAndAddHit(float x, float y) {
		Cell cell = checkForNewHit(x, y);
		if (cell == null) {
			return null;
		}
		if (!mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			int dRow = cell.row - last.row;
			int dColumn = cell.column - last.column;
			// When both steps are even, the midpoint is a cell: from (0,0) to (2,2) both steps are
			// 2, so (1,1) is added first unless it is already chosen. From (0,0) to (1,2) a step
			// is odd and nothing is added between. Java's % keeps the sign, so -2 % 2 is 0 and
			// backward moves work the same way.
			if (dRow % 2 == 0 && dColumn % 2 == 0) {
				int row = last.row + dRow / 2;
				int column = last.column + dColumn / 2;
				if (!mPatternDrawLookup[row][column]) {
					addCellToPattern(new Cell(row, column));
				}
			}
		}
		addCellToPattern(cell);
		return cell;
	}

	private void addCellToPattern(Cell cell) {
		// The lookup is marked before the add, and the listener gets the whole list after each
		// cell.
		mPatternDrawLookup[cell.row][cell.column] = true;
		mPattern.add(cell);
		if (mOnPatternListener != null) {
			mOnPatternListener.onPatternCellAdded(mPattern);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the event unhandled by this view.
		if (!mInputEnabled || !isEnabled()) {
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every new touch starts from an empty grid and reports it cleared, even before any
			// cell is hit.
			clearPattern();
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternCleared();
			}
			handleMove(x, y);
			return true;
		case MotionEvent.ACTION_MOVE:
			// Points batched into this event are replayed first, so a fast swipe does not skip a
			// cell that lay between two reports.
			for (int i = 0; i < event.getHistorySize(); i++) {
				handleMove(event.getHistoricalX(i), event.getHistoricalY(i));
			}
			handleMove(x, y);
			return true;
		case MotionEvent.ACTION_UP:
			// A lift with no cell chosen reports nothing. Otherwise the pattern stays drawn, and
			// ending the in-progress state removes the line to the finger.
			if (!mPattern.isEmpty()) {
				mPatternInProgress = false;
				invalidate();
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternDetected(mPattern);
				}
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel before any cell was hit leaves the grid as it is.
			if (mPatternInProgress) {
				clearPattern();
				if (mOnPatternListener != null) {
					mOnPatternListener.onPatternCleared();
				}
			}
			return true;
		}
		return false;
	}

	private void handleMove(float x, float y) {
		mInProgressX = x;
		mInProgressY = y;
		// The first hit starts the pattern and resets the colour to Correct; before that, moves
		// only record the finger position.
		if (!mPatternInProgress && checkForNewHit(x, y) != null) {
			mPatternInProgress = true;
			mPatternDisplayMode = DisplayMode.Correct;
			if (mOnPatternListener != null) {
				mOnPatternListener.onPatternStart();
			}
		}
		if (mPatternInProgress) {
			detectAndAddHit(x, y);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = Math.min(cellWidth(), cellHeight()) * 0.3f;
		int color = mPatternDisplayMode == DisplayMode.Wrong ? COLOR_WRONG : COLOR_CORRECT;

		// The lines of the pattern, and from its last cell to the finger while it is drawn.
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6 * mDensity);
		mPaint.setColor(color);
		// setAlpha after setColor makes the lines half transparent. The rings below set their
		// colour again, which brings alpha back to full.
		mPaint.setAlpha(128);
		for (int i = 1; i < mPattern.size(); i++) {
			Cell from = mPattern.get(i - 1);
			Cell to = mPattern.get(i);
			canvas.drawLine(centerX(from.column), centerY(from.row), centerX(to.column), centerY(to.row), mPaint);
		}
		if (mPatternInProgress && !mPattern.isEmpty()) {
			Cell last = mPattern.get(mPattern.size() - 1);
			canvas.drawLine(centerX(last.column), centerY(last.row), mInProgressX, mInProgressY, mPaint);
		}

		// A ring for each cell; a chosen cell gets a coloured ring and a dot.
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				boolean chosen = mPatternDrawLookup[row][column];
				mPaint.setStyle(Paint.Style.STROKE);
				mPaint.setStrokeWidth(2 * mDensity);
				mPaint.setColor(chosen ? color : COLOR_NORMAL);
				canvas.drawCircle(centerX(column), centerY(row), radius, mPaint);
				if (chosen) {
					mPaint.setStyle(Paint.Style.FILL);
					// The dot is a third of the ring radius.
					canvas.drawCircle(centerX(column), centerY(row), radius / 3f, mPaint);
				}
			}
		}
	}
}
