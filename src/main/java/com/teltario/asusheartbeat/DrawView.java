/*
 * Draws a heart-rate chart from the static data that GraphActivity holds. It draws a grid labeled
 * 150 down to 40, one point per entry at its average, and, for entries flagged in mTouch, a
 * min-to-max bar and Avg/Max/Min/Times figures. The layout depends on GraphActivity.mInch (4, 5,
 * 7, otherwise 10-inch sizing) and on mMode (false is a 7-entry day view, true is a month view of
 * mDay entries). onDraw sizes the dots, then calls pointInit, which fills the shared static
 * mPointX/mPointY through bpmToY, and only then draws, because every shape reads those arrays.
 * mTouch is written outside this view and reset by clean.
 */
package com.teltario.asusheartbeat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * A View whose whole output is produced in onDraw; it keeps no data of its own beyond the point
 * cache and touch flags below.
 */
public class DrawView extends View{
		
	/**
	 * Copied once from GraphActivity in the constructor, so every fractional coordinate below
	 * scales from these values and later changes to GraphActivity's size are not seen.
	 */
	private int 	mHeight, mWidth;
	/**
	 * Dot radius in pixels, recomputed at the start of every onDraw from the current layout.
	 */
	public static int mRadius;
	/**
	 * Sized 31 so that a month view fits; the day view only fills and reads indexes 0 to 6.
	 */
	public static int mPointX[] = new int[31];
	public static int mPointY[] = new int[31];
	/**
	 * An entry is treated as selected only when its flag equals 1; any other value draws it as
	 * unselected.
	 */
	public static int mTouch[] = new int[31];
	
	public DrawView(Context context) {
		super(context);
		
		mHeight = GraphActivity.mHeight;
		mWidth  = GraphActivity.mWidth;
	}
	
	/**
	 * Every draw reads GraphActivity's arrays directly, so those arrays must hold at least mDay
	 * entries (month) or 7 entries (day), and mDay must not exceed 31 or the point arrays
	 * overflow.
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	   
		int i;
		int lastpoint = -1;
		boolean skip = false;
		double offsetY, offsetX;
		
		// Month loops run over this many entries, one per calendar day.
		int mCount = GraphActivity.mDay;
		
		if(GraphActivity.mInch != 10) {
			// The radius is a fraction of the width: for a 1080-pixel width the day view gives
			// (int)(1080*0.0333) = 35 px and the month view gives 10 px, so 31 dots fit side by
			// side.
			if(GraphActivity.mMode == false) //Day
				mRadius = (int) (mWidth*0.0333);
			else 
				mRadius = (int) (mWidth*0.01);
		} else {
			if(GraphActivity.mMode == false)
				mRadius = (int) (mWidth*0.01);
			else
				mRadius = (int) (mWidth*0.007);
		}
		
		// Must run before any drawing, because the bars, dots and connecting lines all use the
		// positions it stores.
		pointInit();
		
		Paint mBarPaint   = new Paint();
		Paint mPtPaint    = new Paint();
		Paint mGridPaint  = new Paint();
		Paint mPathPaint  = new Paint();
		Paint mSolidPaint = new Paint();
		Paint mDashPaint   = new Paint();
		Paint mText1Paint = new Paint();
		Paint mText2Paint = new Paint();
		Paint mText3Paint = new Paint();
		Paint mText4Paint = new Paint();
		Paint mText5Paint = new Paint();
		Paint mText6Paint = new Paint();
		Paint mText7Paint = new Paint();
		Path  mTrendLine  = new Path();
		Path  mTrendLine2 = new Path();
		// The intervals alternate 10 px drawn and 10 px skipped, with a phase of 1; the second
		// effect uses a finer 6 px pattern for the dashed gap lines.
		DashPathEffect mPathEffect = new DashPathEffect(new float[] {10,10,10,10}, 1);
		DashPathEffect mPathEffect2 = new DashPathEffect(new float[] {6,6,6,6}, 1);
		mPathPaint.setPathEffect(mPathEffect);
		mDashPaint.setPathEffect(mPathEffect2);
		mPathPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setStyle(Paint.Style.STROKE);
		
		if(GraphActivity.mInch != 10) { //not 10 inch
			if(GraphActivity.mMode == false) //Day
				mPathPaint.setStrokeWidth(5);
			else
				mPathPaint.setStrokeWidth(3);
		} else { //10 inch
			mPathPaint.setStrokeWidth(3);
		}
		
		mSolidPaint.setStrokeWidth(2);
		mDashPaint.setStrokeWidth(2);
		
		// mText3Paint keeps the default fill style, so it paints the info box background rather
		// than text.
		mBarPaint.setColor(0xffa4dfd2);
	    mPtPaint.setColor(0xff25876f);
	    mGridPaint.setColor(0xffaaaaaa);
	    mPathPaint.setColor(0xff525252);
	    mSolidPaint.setColor(0xff25876f);
	    mDashPaint.setColor(0xff25876f);
	    mText1Paint.setColor(0xffaaaaaa);
	    mText2Paint.setColor(0xffaaaaaa);
	    mText3Paint.setColor(0xff525252);
	    
	    // Outside the 10-inch layout the figures sit on top of the filled mText3Paint box, so they
	    // are white; the 10-inch layout draws them on the plain background in gray.
	    if(GraphActivity.mInch != 10) { //not 10 inch
	    	mText4Paint.setColor(0xffffffff);
	    	mText5Paint.setColor(0xffffffff);
	    	mText6Paint.setColor(0xffffffff);
	    	mText7Paint.setColor(0xffffffff);
	    } else { //10 inch
	    	mText4Paint.setColor(0xff525252);
	    	mText5Paint.setColor(0xff525252);
	    	mText6Paint.setColor(0xff525252);
	    	mText7Paint.setColor(0xff525252);
	    }
	    
	    mBarPaint.setAntiAlias(true);
	    mPtPaint.setAntiAlias(true);
	    mGridPaint.setAntiAlias(true);
	    mSolidPaint.setAntiAlias(true);
	    mText1Paint.setAntiAlias(true);
	    mText2Paint.setAntiAlias(true);
	    mText3Paint.setAntiAlias(true);
	    mText4Paint.setAntiAlias(true);
	    mText5Paint.setAntiAlias(true);
	    mText6Paint.setAntiAlias(true);
	    mText7Paint.setAntiAlias(true);
	    
	    // Text sizes are given in dp and multiplied by the screen density to get pixels.
	    if(GraphActivity.mInch == 4) {//4.x inch
	    	mText1Paint.setTextSize(12*GraphActivity.mDensity);
	    	mText2Paint.setTextSize(12*GraphActivity.mDensity);
	    	mText4Paint.setTextSize(20*GraphActivity.mDensity);
	    	mText5Paint.setTextSize(24*GraphActivity.mDensity);
	    	mText6Paint.setTextSize(14*GraphActivity.mDensity);
	    	mText7Paint.setTextSize(16*GraphActivity.mDensity);
	    	
	    	// offsetY shifts every row vertically as a fraction of the height, and
	    	// offsetX shifts the x-axis labels horizontally. The intercepts in bpmToY follow
	    	// the same vertical shift, so changing one without the other moves points off their
	    	// grid labels.
	    	offsetY = -0.035;
	    	offsetX = 0;
	    } else if(GraphActivity.mInch == 5) {//5.x inch
	    	mText1Paint.setTextSize(12*GraphActivity.mDensity);
	    	mText2Paint.setTextSize(12*GraphActivity.mDensity);
	    	mText4Paint.setTextSize(26*GraphActivity.mDensity);
	    	mText5Paint.setTextSize(32*GraphActivity.mDensity);
	    	mText6Paint.setTextSize(14*GraphActivity.mDensity);
	    	mText7Paint.setTextSize(16*GraphActivity.mDensity);
	    	
	    	offsetY = -0.02;
	    	offsetX = 0;
	    } else if(GraphActivity.mInch == 7) {//7 inch
	    	mText1Paint.setTextSize(16*GraphActivity.mDensity);
	    	mText2Paint.setTextSize(18*GraphActivity.mDensity);
	    	mText4Paint.setTextSize(28*GraphActivity.mDensity);
	    	mText5Paint.setTextSize(36*GraphActivity.mDensity);
	    	mText6Paint.setTextSize(18*GraphActivity.mDensity);
	    	mText7Paint.setTextSize(20*GraphActivity.mDensity);
	    	
	    	offsetY = 0.02;
	    	offsetX = 0.007;
	    } else { //10 inch and other sizes
	    	mText1Paint.setTextSize(18*GraphActivity.mDensity);
	    	mText2Paint.setTextSize(20*GraphActivity.mDensity);
	    	mText4Paint.setTextSize(30*GraphActivity.mDensity);
	    	mText5Paint.setTextSize(40*GraphActivity.mDensity);
	    	mText6Paint.setTextSize(30*GraphActivity.mDensity);
	    	mText7Paint.setTextSize(40*GraphActivity.mDensity);
	    	
	    	offsetY = -0.07;
	    	offsetX = 0.007;
	    }
	
	    if(GraphActivity.mInch != 10) { //not 10 inch
	    	if(GraphActivity.mMode == false) {//Day
	    		int barRadius = (int) (mWidth*0.04);
	    		int barHalfWidth = (int) (mWidth*0.04);
	    		
	    		// Twelve rows spaced 0.04395 of the height apart are labeled 150, 140, ... 40; the
	    		// label baseline sits 0.0027 below its line so that the text lines up with it.
	    		for(i = 0; i < 12; i++) {
		    		canvas.drawLine((int)(mWidth*0.1), (int)(mHeight*(0.22225+i*0.04395+offsetY)), 
		    				(int)(mWidth*0.983), (int)(mHeight*(0.22225+i*0.04395+offsetY)), mGridPaint);
		    		canvas.drawText(String.valueOf(150-i*10), (int)(mWidth*0.007), 
		    				(int)(mHeight*(0.22495+i*0.04395+offsetY)), mText1Paint);
		    	}
		    	
		    	// Day slots sit 0.13 of the width apart, which matches the x positions set in
		    	// pointInit.
		    	for(i = 0; i < 7; i++) {
		    		
		    		canvas.drawText(GraphActivity.mDate[i], (int)(mWidth*(0.14+i*0.13+offsetX)), 
		    				(int)(mHeight*(0.742+offsetY)) , mText2Paint);
		        
		    		// Top is the maximum and bottom the minimum, because bpmToY gives smaller y
		    		// for higher bpm; in this layout a bar is drawn for all seven days, touched or
		    		// not.
		    		RectF rect = new RectF(mPointX[i]-barHalfWidth, bpmToY(GraphActivity.mMax[i]), mPointX[i]+barHalfWidth, bpmToY(GraphActivity.mMin[i]));
		            
		    		canvas.drawRoundRect(rect, barRadius, barRadius, mBarPaint);
		    		
		    		if (mTouch[i] == 1) {
		    			int left;
		    			int right;
		    		
		    			// shift the info box so it stays inside the view at the edges
		    			if (i == 0) {
		    				left = (int) (mPointX[i]-mWidth*0.15);
		    				right = (int) (mPointX[i]+mWidth*0.25);
		    			} else if (i == 5) {
		    				left = (int) (mPointX[i]-mWidth*0.22); 
		    				right = (int) (mPointX[i]+mWidth*0.18);
		    			} else if (i == 6) {
		    				left = (int) (mPointX[i]-mWidth*0.35);
		    				right = (int) (mPointX[i]+mWidth*0.05);
		    			} else {
		    				left = (int) (mPointX[i]-mWidth*0.2);
		    				right = (int) (mPointX[i]+mWidth*0.2);
		    			}
		    			
		    			// A touched entry with zero recorded times gets its bar and dot but no box
		    			// or leader line.
		    			if (GraphActivity.mTime[i] != 0) { //The times not equal 0
		    				canvas.drawRect(left, (int)(mHeight*(0.03+offsetY)),
		    						right, (int)(mHeight*(0.175+offsetY)) , mText3Paint);
		    			
		    				canvas.drawText("Avg.", left+(int)(mWidth*0.03), (int)(mHeight*(0.075+offsetY)) ,mText4Paint);
		    				canvas.drawText(String.valueOf(GraphActivity.mAvg[i]), left+(int)(mWidth*0.195), (int)(mHeight*(0.075+offsetY)) ,mText5Paint);
		
		    				canvas.drawText("Max.", left+(int)(mWidth*0.03), (int)(mHeight*(0.105+offsetY)) ,mText6Paint);
		    				canvas.drawText(String.valueOf(GraphActivity.mMax[i]), left+(int)(mWidth*0.165), (int)(mHeight*(0.105+offsetY)) ,mText7Paint);
		
		    				canvas.drawText("Min.", left+(int)(mWidth*0.03), (int)(mHeight*(0.135+offsetY)) ,mText6Paint);
		    				canvas.drawText(String.valueOf(GraphActivity.mMin[i]), left+(int)(mWidth*0.165), (int)(mHeight*(0.135+offsetY)) ,mText7Paint);
		
		        			canvas.drawText("Times", left+(int)(mWidth*0.03), (int)(mHeight*(0.165+offsetY)) ,mText6Paint);
		        			canvas.drawText(String.valueOf(GraphActivity.mTime[i]), left+(int)(mWidth*0.165), (int)(mHeight*(0.165+offsetY)) ,mText7Paint);
		        
		    				// The dashed leader runs from just under the box (0.185 of the height)
		    				// down to the top of the bar. mTrendLine is one path, so each later
		    				// drawPath also draws the segments added for earlier entries.
		    				mTrendLine.moveTo(mPointX[i], (int)(mHeight*(0.185+offsetY)));
		    				mTrendLine.lineTo(mPointX[i], bpmToY(GraphActivity.mMax[i]));
		    				canvas.drawPath(mTrendLine, mPathPaint);
		    			}
		    		}
		        
		    		// Drawn after the bar so that the dot stays visible on top of it.
		    		canvas.drawCircle(mPointX[i], mPointY[i], mRadius , mPtPaint);
		    	}
	    	}
	    	else { //Month
	    		int barRadius = (int) (mWidth*0.0125);
	    		int barHalfWidth = (int) (mWidth*0.0125);
	    		
	    		// The month axis is labeled only at day 1, day 15 and the last day; the last label
	    		// is placed by mDay, and any mDay other than 28 to 31 draws no end label.
	    		canvas.drawText("01", (int)(mWidth*(0.06+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
		    	canvas.drawText("15", (int)(mWidth*(0.48+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
		    	
		    	if(GraphActivity.mDay == 28) {
		    		canvas.drawText("28", (int)(mWidth*(0.87+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
		    	} else if(GraphActivity.mDay == 29) {
		    		canvas.drawText("29", (int)(mWidth*(0.9+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
		    	} else if(GraphActivity.mDay == 30) {
		    		canvas.drawText("30", (int)(mWidth*(0.93+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
		    	} else if(GraphActivity.mDay == 31) {
		    		canvas.drawText("31", (int)(mWidth*(0.96+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
		    	}
		    	
		    	for(i = 0; i < 12; i++){
		    		canvas.drawLine((int)(mWidth*0.07), (int)(mHeight*(0.22225+i*0.04395+offsetY)), 
		    				(int)(mWidth*0.985), (int)(mHeight*(0.22225+i*0.04395+offsetY)), mGridPaint);
		    		canvas.drawText(String.valueOf(150-i*10), (int)(mWidth*0.007), 
		    				(int)(mHeight*(0.22495+i*0.04395+offsetY)), mText1Paint);
		    	}
		    	
		    	// Joins the averages of consecutive days. A zero average means no data: it is
		    	// skipped and the gap is bridged with a dashed line. For example, averages 72, 0,
		    	// 0, 80 give a dashed segment from day 1 to day 4, while 72, 75 give a solid one.
		    	for(i = 0; i < mCount; i++) {
		    		// If day 1 has no data, lastpoint stays -1, so the first later day with data
		    		// draws no line and only becomes the start point.
		    		if (i == 0) { //date = 1
		    			if (GraphActivity.mAvg[i] == 0)
		    				continue;
		    			else
		    				lastpoint = i;
		    		} else {
		    			if (GraphActivity.mAvg[i] != 0) {
		    				// skip records that at least one zero-average day came since the last
		    				// point; the next point with data therefore ends a dashed bridge
		    				// instead of a solid line.
		    				if (skip == false) {
		    					if (lastpoint != -1) {
		    						canvas.drawLine(mPointX[lastpoint], mPointY[lastpoint], 
		    							mPointX[i], mPointY[i], mSolidPaint);
		    					}
		    				} else {
		    					if (lastpoint != -1) {
		    						// mTrendLine2 collects every dashed segment, so each drawPath
		    						// also redraws the earlier gaps in the same dashed style.
		    						mTrendLine2.moveTo(mPointX[lastpoint], mPointY[lastpoint]);
		    						mTrendLine2.lineTo(mPointX[i], mPointY[i]);
		    						canvas.drawPath(mTrendLine2, mDashPaint);
		    					}
		    					skip = false;
		    				}
		    				lastpoint = i;
		    			} else {
		    				skip = true;
		    			}
		    		}
		    	}
		    	
		    	// Bars and info boxes come after all the connecting lines so that they paint over
		    	// them, and each dot is drawn last in its iteration.
		    	for(i = 0; i < mCount; i++) {
		    		if(mTouch[i] == 1){
		        
			    		RectF rect = new RectF(mPointX[i]-barHalfWidth, bpmToY(GraphActivity.mMax[i]), mPointX[i]+barHalfWidth, bpmToY(GraphActivity.mMin[i]));
		                canvas.drawRoundRect(rect, barRadius, barRadius, mBarPaint);
		                double boxOffset = 0;
		                String date = null;
		                
		                // The box is 0.64 of the width wide. For days 1 to 10 it moves with the
		                // point (points are 0.03 apart), but from day 11 it stays at offset 0.298,
		                // which keeps its right edge at 0.998w. Day 10 uses 0.27, giving 0.33w to
		                // 0.97w.
		                if(i < 10) //date 1~10
		                	boxOffset = i*0.03;
		                else       //date 11~31
		                	boxOffset = 0.298;
		                
		                date = String.valueOf(i+1);
		                
		                // Pads single-digit days, so index 4 becomes "05" and the header reads
		                // month/05.
		                if(date.length() == 1){
		                	date = "0" + String.valueOf(i+1);
		                }
		                
		                if(GraphActivity.mTime[i] != 0) { //The times not equal 0
		                
		                	canvas.drawRect((int)(mWidth*(0.06+boxOffset)), (int)(mHeight*(0.035+offsetY)), 
		                			(int)(mWidth*(0.7+boxOffset)), (int)(mHeight*(0.175+offsetY)), mText3Paint);
		                
		                	canvas.drawText(GraphActivity.mMonth+"/"+date, (int)(mWidth*(0.1+boxOffset)), (int)(mHeight*(0.065+offsetY)) ,mText6Paint);
		                
		                	canvas.drawText("Avg.", (int)(mWidth*(0.1+boxOffset)), (int)(mHeight*(0.12+offsetY)) ,mText4Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mAvg[i]), (int)(mWidth*(0.25+boxOffset)), (int)(mHeight*(0.12+offsetY)) ,mText5Paint);
		                
		                	canvas.drawText("Max.", (int)(mWidth*(0.1+boxOffset)), (int)(mHeight*(0.165+offsetY)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mMax[i]), (int)(mWidth*(0.2+boxOffset)), (int)(mHeight*(0.165+offsetY)) ,mText7Paint);

		                	canvas.drawText("Min.", (int)(mWidth*(0.3+boxOffset)), (int)(mHeight*(0.165+offsetY)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mMin[i]), (int)(mWidth*(0.39+boxOffset)), (int)(mHeight*(0.165+offsetY)) ,mText7Paint);

		                	canvas.drawText("Times", (int)(mWidth*(0.5+boxOffset)), (int)(mHeight*(0.165+offsetY)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mTime[i]), (int)(mWidth*(0.63+boxOffset)), (int)(mHeight*(0.165+offsetY)) ,mText7Paint);

		                	mTrendLine.moveTo(mPointX[i], (int)(mHeight*(0.185+offsetY)));
		                	mTrendLine.lineTo(mPointX[i], bpmToY(GraphActivity.mMax[i]));
		                	canvas.drawPath(mTrendLine, mPathPaint);
		                }
		            }
		            
		            canvas.drawCircle(mPointX[i], mPointY[i], mRadius , mPtPaint);
		    	}
	    	}
	    } else { //10 inch
	    	if(GraphActivity.mMode == false) {//Day
	    		int barRadius = (int) (mWidth*0.01);
	    		int barHalfWidth = (int) (mWidth*0.01);
	    		
	    		for(i = 0; i < 12; i++){
		    		canvas.drawLine((int)(mWidth*0.09), (int)(mHeight*(0.22225+i*0.04395+offsetY)), 
		    				(int)(mWidth*0.62), (int)(mHeight*(0.22225+i*0.04395+offsetY)), mGridPaint);
		    		canvas.drawText(String.valueOf(150-i*10), (int)(mWidth*0.057), 
		    				(int)(mHeight*(0.22495+i*0.04395+offsetY)), mText1Paint);
		    	}
		    	
		    	// This connecting pass follows the same solid/dashed rule as the month view; the
		    	// non-10-inch day view draws no connecting lines at all.
		    	for(i = 0; i < 7; i++) {
		    		if (i == 0) {
		    			if (GraphActivity.mAvg[i] == 0)
		    				continue;
		    			else
		    				lastpoint = i;
		    		} else {
		    			if (GraphActivity.mAvg[i] != 0) {
		    				if (skip == false) {
		    					if (lastpoint != -1) {
		    						canvas.drawLine(mPointX[lastpoint], mPointY[lastpoint], 
		    							mPointX[i], mPointY[i], mSolidPaint);
		    					}
		    				} else {
		    					if (lastpoint != -1) {
		    						mTrendLine2.moveTo(mPointX[lastpoint], mPointY[lastpoint]);
		    						mTrendLine2.lineTo(mPointX[i], mPointY[i]);
		    						canvas.drawPath(mTrendLine2, mDashPaint);
		    					}
		    					skip = false;
		    				}
		    				lastpoint = i;
		    			} else {
		    				skip = true;
		    			}
		    		}
		    	}
		    	
		    	// Day slots are 0.08 of the width apart here, matching pointInit, so the last
		    	// point at 0.595w stays inside the grid's 0.62w end.
		    	for(i = 0; i < 7; i++) {
		        
		    		canvas.drawText(GraphActivity.mDate[i], (int) (mWidth*(0.1+i*0.08+offsetX)), 
		        			(int)(mHeight*(0.742+offsetY)) , mText2Paint);
		        
		        	if(mTouch[i] == 1){
		                
		                // The figures are drawn before the bar and dot, which do not overlap them
		                // because the text column sits right of the grid.
		                if(GraphActivity.mTime[i]!=0){ //The times not equal 0
		                
		                	canvas.drawText(GraphActivity.mMonth+"/"+GraphActivity.mDate[i], (int) (mWidth*(0.72)), (int)(mHeight*(0.2)) ,mText6Paint);

		                	canvas.drawText("Avg.", (int) (mWidth*(0.72)), (int)(mHeight*(0.3)) ,mText4Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mAvg[i]), (int) (mWidth*(0.82)), (int)(mHeight*(0.3)) ,mText5Paint);

		                	canvas.drawText("Max.", (int) (mWidth*(0.72)), (int)(mHeight*(0.4)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mMax[i]), (int) (mWidth*(0.82)), (int)(mHeight*(0.4)) ,mText7Paint);

		                	canvas.drawText("Min.", (int) (mWidth*(0.72)), (int)(mHeight*(0.5)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mMin[i]), (int) (mWidth*(0.82)), (int)(mHeight*(0.5)) ,mText7Paint);

		                	canvas.drawText("Times", (int) (mWidth*(0.72)), (int)(mHeight*(0.6)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mTime[i]), (int) (mWidth*(0.82)), (int)(mHeight*(0.6)) ,mText7Paint);
		                	
		                }
		        
			    		// In the 10-inch views a bar is drawn only for touched entries.
			    		RectF rect = new RectF(mPointX[i]-barHalfWidth, bpmToY(GraphActivity.mMax[i]), mPointX[i]+barHalfWidth, bpmToY(GraphActivity.mMin[i]));
		            
		                canvas.drawRoundRect(rect, barRadius, barRadius, mBarPaint);
		            }
		        
		            canvas.drawCircle(mPointX[i], mPointY[i], mRadius , mPtPaint);
		        
		        }
	    	}
	    	else { //Month
	    		int barRadius = (int) (mWidth*0.007);
	    		int barHalfWidth = (int) (mWidth*0.007);
	    		
	    		// The end label moves 0.02 to the right per extra day, matching the 0.02w point
	    		// spacing in this layout.
	    		canvas.drawText("01", (int) (mWidth*(0.09+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
	        	canvas.drawText("15", (int) (mWidth*(0.37+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
	        
	        	if(GraphActivity.mDay == 28) {
	        		canvas.drawText("28", (int) (mWidth*(0.63+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
	        	} else if(GraphActivity.mDay == 29) {
	        		canvas.drawText("29", (int) (mWidth*(0.65+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
	        	} else if(GraphActivity.mDay == 30) {
	        		canvas.drawText("30", (int) (mWidth*(0.67+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
	        	} else if(GraphActivity.mDay == 31) {
	        		canvas.drawText("31", (int) (mWidth*(0.69+offsetX)), (int)(mHeight*(0.742+offsetY)) , mText2Paint);
	        	}
	        	
	        	for(i = 0; i < 12; i++) {
		    		canvas.drawLine((int)(mWidth*0.09), (int)(mHeight*(0.22225+i*0.04395+offsetY)), 
		    				(int)(mWidth*0.72), (int)(mHeight*(0.22225+i*0.04395+offsetY)), mGridPaint);
		    		canvas.drawText(String.valueOf(150-i*10), (int)(mWidth*0.057), 
		    				(int)(mHeight*(0.22495+i*0.04395+offsetY)), mText1Paint);
		    	}
		    	
		    	// The same gap logic applies as in the other month view; lastpoint and skip start
		    	// fresh here because only one branch runs per draw.
		    	for(i = 0; i < mCount; i++) {
		    		if (i == 0) { //date = 1
		    			if (GraphActivity.mAvg[i] == 0)
		    				continue;
		    			else
		    				lastpoint = i;
		    		} else {
		    			if (GraphActivity.mAvg[i] != 0) {
		    				if (skip == false) {
		    					if (lastpoint != -1) {
		    						canvas.drawLine(mPointX[lastpoint], mPointY[lastpoint], 
		    							mPointX[i], mPointY[i], mSolidPaint);
		    					}
		    				} else {
		    					if (lastpoint != -1) {
		    						mTrendLine2.moveTo(mPointX[lastpoint], mPointY[lastpoint]);
		    						mTrendLine2.lineTo(mPointX[i], mPointY[i]);
		    						canvas.drawPath(mTrendLine2, mDashPaint);
		    					}
		    					skip = false;
		    				}
		    				lastpoint = i;
		    			} else {
		    				skip = true;
		    			}
		    		}
		    	}
		    	
		    	for(i = 0; i < mCount; i++) {
		        
		        	if(mTouch[i] == 1){
		        
		            	// Zero-padded as in the other month view, so index 0 shows as 01.
		            	String date = String.valueOf(i+1);
		                
		                if(date.length() == 1){
		                	date = "0" + String.valueOf(i+1);
		                }
		                
		                if(GraphActivity.mTime[i]!=0){ //The times not equal 0
		                
		                	// The fixed column at 0.77w sits right of the grid, which ends at
		                	// 0.72w; the last day's point lands at 0.105+30*0.02 = 0.705w.
		                	canvas.drawText(GraphActivity.mMonth+"/"+date, (int) (mWidth*(0.77)), (int)(mHeight*(0.2)) ,mText6Paint);

		                	canvas.drawText("Avg.", (int) (mWidth*(0.77)), (int)(mHeight*(0.3)) ,mText4Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mAvg[i]), (int) (mWidth*(0.87)), (int)(mHeight*(0.3)) ,mText5Paint);

		                	canvas.drawText("Max.", (int) (mWidth*(0.77)), (int)(mHeight*(0.4)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mMax[i]), (int) (mWidth*(0.87)), (int)(mHeight*(0.4)) ,mText7Paint);
		                	
		                	canvas.drawText("Min.", (int) (mWidth*(0.77)), (int)(mHeight*(0.5)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mMin[i]), (int) (mWidth*(0.87)), (int)(mHeight*(0.5)) ,mText7Paint);
		                	
		                	canvas.drawText("Times", (int) (mWidth*(0.77)), (int)(mHeight*(0.6)) ,mText6Paint);
		                	canvas.drawText(String.valueOf(GraphActivity.mTime[i]), (int) (mWidth*(0.87)), (int)(mHeight*(0.6)) ,mText7Paint);
		                	
		                }
		        
			    		RectF rect = new RectF(mPointX[i]-barHalfWidth, bpmToY(GraphActivity.mMax[i]), mPointX[i]+barHalfWidth, bpmToY(GraphActivity.mMin[i]));
		            
		                canvas.drawRoundRect(rect, barRadius, barRadius, mBarPaint);
		            }
		        
		            canvas.drawCircle(mPointX[i], mPointY[i], mRadius , mPtPaint);
		        
		        }
	    	}
	    }
	}

	/**
	 * Maps a bpm value to a y pixel with a straight line anchored at 40 bpm. For the 4-inch
	 * layout, 150 bpm gives 0.672-0.004415*110 = 0.186 of the height, close to the 150 grid line
	 * at 0.187, and 40 gives 0.672, close to the 40 line at 0.671. Each layout's intercept is
	 * where its 40 line lands.
	 */
	private int bpmToY(int bpm) {
		
		double slope;
		int y = 0;
		
		// Anything above 150 is pinned to 155, which draws it slightly above the top grid line
		// instead of off the chart.
		if(bpm > 150){
			bpm = 155;
		}
		
		// The three slopes adjust the spacing in the high, low and middle ranges, so values stay
		// on their grid labels across the whole scale. A zero average (no data) uses the low slope
		// and lands below the 40 line, at 0.855 of the height for the 4-inch layout.
		if(bpm >= 130){
			slope = 0.004415;
		} else if(bpm <= 60) {
			slope = 0.004575;
		} else {
			slope = 0.004425;
		}
		
		if(GraphActivity.mInch == 4){ //4.x
			y = (int) (mHeight*(0.672-(slope*(bpm-40))));
		} else if(GraphActivity.mInch == 5){ //5 or 5.x
			y = (int) (mHeight*(0.687-(slope*(bpm-40))));
		} else if(GraphActivity.mInch == 7){ //7 inch
			y = (int) (mHeight*(0.727-(slope*(bpm-40))));
		} else if(GraphActivity.mInch == 10){ //10 inch
			y = (int) (mHeight*(0.6375-(slope*(bpm-40))));
		}

		return y;
	}
	
	/**
	 * Computes the dot centres. x comes from the slot index and layout spacing; y comes from the
	 * entry's average through bpmToY, so an entry with average 0 still gets a position below the
	 * axis.
	 */
	private void pointInit() {
		int i;
		
		if(GraphActivity.mInch != 10) { //not 10 inch
			if(GraphActivity.mMode == false) {//Day
				for(i = 0; i < 7; i++){
					mPointX[i] = (int) (mWidth*(0.16+i*0.13));
					mPointY[i] = bpmToY(GraphActivity.mAvg[i]);
				}
			} else { //Month
				for(i = 0; i < 31; i++){
					// 31 slots spaced 0.03 apart run from 0.08w to 0.98w, inside the month grid's
					// 0.985w end.
					mPointX[i] = (int) (mWidth*(0.08+i*0.03));
					mPointY[i] = bpmToY(GraphActivity.mAvg[i]);
				}
			}
		} else { //10 inch
			if(GraphActivity.mMode == false) {//Day
				for(i = 0; i < 7; i++){
					mPointX[i] = (int) (mWidth*(0.115+i*0.08));
					mPointY[i] = bpmToY(GraphActivity.mAvg[i]);
				}
			}
			else { //Month
				for(i = 0; i < 31; i++){
					mPointX[i] = (int) (mWidth*(0.105+i*0.02));
					mPointY[i] = bpmToY(GraphActivity.mAvg[i]);
				}
			}
		}
	}

	/**
	 * Clears the selection flags; call it before setting a new selection so that at most the
	 * intended entries draw their bars and figures.
	 */
	static public void clean() {
		int i;
		
		// The mode decides how many flags are cleared: in day mode only the first seven are reset
		// and indexes 7 to 30 keep their values.
		if(GraphActivity.mMode == false) {//Day
			for(i = 0; i < 7; i++){
				mTouch[i] = 0;
			}
		}
		else { //Month
			for(i = 0; i < 31; i++){
				mTouch[i] = 0;
			}
		}
	}
}
