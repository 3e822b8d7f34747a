/*
 * Renders feedback counts as horizontal bars into an off-screen bitmap. getChartComplete builds
 * the item list and sizes the view from the screen's horizontal dpi, then calls setGeometry,
 * setSkinparams and setData before painting onto a Bitmap-backed canvas. onDraw paints only while
 * mState is IS_READY_TO_DRAW and then sets it to IS_DRAW, so each setData call allows one paint
 * and setState can re-arm it. In compact mode four outlined bars are drawn with only the top one
 * filled. In detail mode each item gets a bar filled in proportion to its share of totalFeedback,
 * with its count printed at the right edge.
 */
package it.jalmerex.mbeans.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import it.jalmerex.mbeans.R;

import java.util.ArrayList;
import java.util.List;

public class PieChart extends View {
	/**
	 * Draw states held in mState: WAIT blocks painting, IS_READY_TO_DRAW allows one paint, and
	 * IS_DRAW marks it done.
	 */
	public  static final int WAIT=0;
	public  static final int IS_READY_TO_DRAW=1 ;
	public  static final int IS_DRAW=2;


	private static final float START_INC = 30;

	private static int lineColor = Color.rgb(0, 118, 173);
	private Paint mBagpaints = new Paint();
	private Paint mLinePaints = new Paint();
	private Paint mTextPaints = new Paint();
	private List<PieDetailItems> mdataArray;

	/**
	 * The chart's own context; getChartComplete reads the bar colours through it.
	 */
	private Context context;
	private int totalFeedback;
	
	float widthLine;
	/**
	 * Picks the layout in onDraw; being a Boolean, it must be set by getChartComplete before
	 * onDraw unboxes it.
	 */
	private Boolean detailFeedbackIsVisible;
	private int mWidth;
	private int mHeight;

	/**
	 * Margins in pixels inside mWidth and mHeight, set by setGeometry.
	 */
	private int mGapleft;

	private int mGapright;

	private int mGapTop;

	private int mGapBottm;

	private int mState=WAIT;

	private int mBgcolor;

	private int mMaxConnection;
	private float mStart;
	private float mSweep;

	public PieChart(Context context) {
		super(context);
		Log.w(" single cons ", " single cons");
		this.context = context;
	}

	public PieChart(Context context, AttributeSet attr) {
		super(context, attr);
		Log.w(" double cons ", " double cons");
		this.context = context;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if(this.mState==IS_READY_TO_DRAW){
			canvas.drawColor(mBgcolor);
			mLinePaints.setAntiAlias(true);
			mLinePaints.setColor(lineColor);
			mLinePaints.setStrokeWidth(1);
			mLinePaints.setStyle(Paint.Style.STROKE);

			mBagpaints.setAntiAlias(true);
			mBagpaints.setStyle(Paint.Style.FILL);
			mBagpaints.setStrokeWidth(0);	

			mTextPaints.setAntiAlias(true);
			mTextPaints.setColor(lineColor);
			mTextPaints.setStrokeWidth(1);
			mTextPaints.setStyle(Paint.Style.FILL);
			
			if(!detailFeedbackIsVisible){
				// Compact mode gives each bar a fifth of the inner height and a gap of a third of
				// a bar; an inner height of 100 gives bars 20 high with gaps of 6.
				int widthRect=mWidth-mGapright-mGapleft;
				int heightRect=Math.round((mHeight-mGapTop-mGapBottm)/5);
				int mGapRect=Math.round(heightRect/3);

				// four outlined bars, only the first one is filled
				for(int i =0;i<4;i++){
					RectF rectLine=null;
					rectLine = new RectF(mGapleft,((heightRect+mGapRect)*i)+1+mGapTop, mWidth-mGapright, ((heightRect+mGapRect)*i)+heightRect);
					canvas.drawRect(rectLine, mLinePaints);

					if(i==0){

						// Fills the top bar with the first item's colour across the full inner
						// width, inset by one pixel so the outline stays visible.
						mBagpaints.setColor(mdataArray.get(0).color);
						RectF rectFill=new RectF(rectLine.left+1, rectLine.top+1, rectLine.left+widthRect-1, rectLine.bottom-1);
						canvas.drawRect(rectFill, mBagpaints);
					}
				}
			}
			else{
				int widthRect=mWidth-mGapright-mGapleft;
				// Detail mode splits the inner height into size+1 slots and spreads one slot over
				// the size-1 gaps; with four items and an inner height of 100, bars are 20 high
				// and gaps 6.
				int heightRect=Math.round((mHeight-mGapTop-mGapBottm)/(mdataArray.size()+1));
				int mGapRect=Math.round(heightRect/(mdataArray.size()-1));
				int widthProperty;

				// bars are drawn in reverse order of the data, each filled proportionally to its count
				for(int i =0;i<mdataArray.size();i++){
					RectF rectLine=null;
					rectLine = new RectF(mGapleft,((heightRect+mGapRect)*i)+1+mGapTop, mWidth-mGapright, ((heightRect+mGapRect)*i)+heightRect);
					canvas.drawRect(rectLine, mLinePaints);

					// Reversed index: bar 0 at the top shows the last item, so with
					// getChartComplete's order the not-received bar is on top and the confirmed
					// bar at the bottom.
					PieDetailItems items=mdataArray.get((mdataArray.size()-1)-i);

					// Fill width is the item's share of totalFeedback; an inner width of 90 and a
					// count of 3 out of 10 give 27 pixels. A zero total leaves every bar unfilled
					// instead of dividing by zero.
					if(totalFeedback>0){
						widthProperty=Math.round(widthRect*((float)items.count/(float)totalFeedback));
					}else{
						widthProperty=0;
					}

					if(widthProperty>0){
						mBagpaints.setColor(mdataArray.get((mdataArray.size()-1)-i).color);
						RectF rectFill=new RectF(rectLine.left+1, rectLine.top+1, rectLine.left+widthProperty-1, rectLine.bottom-1);
						canvas.drawRect(rectFill, mBagpaints);
					}

					if(detailFeedbackIsVisible){
						mTextPaints.setTextAlign(Paint.Align.RIGHT);
						// Text height follows the bar height; the count is right-aligned just
						// inside the bar's right edge, on its bottom line.
						mTextPaints.setTextSize(heightRect - 2);
						canvas.drawText(String.valueOf(mdataArray.get((mdataArray.size()-1)-i).count),rectLine.right-2,rectLine.bottom-1,mTextPaints);
					}
				}
			}
			// Later onDraw calls do nothing until setData or setState re-arms the state.
			this.mState=IS_DRAW;
		}
	}

	public void setGeometry(int width, int height,int gapleft,int gapright,int gaptop, int gapbottom) {
		mWidth =width;
		mHeight=height;
		mGapleft=gapleft;
		mGapright=gapright;
		mGapBottm=gapbottom;
		mGapTop=gaptop;
	}

	public void setSkinparams(int bgColor) {
		Log.w(" Set bg color  : ",""+bgColor);
		mBgcolor =bgColor;
	}

	/**
	 * Keeps the caller's list as given and arms the next onDraw.
	 */
	public void setData(List<PieDetailItems> dataArray, int maxconnection) {
		mdataArray=dataArray;
		mMaxConnection=maxconnection;
		Log.w(" Max Connection  ", maxconnection+" "+"  Adataarray :"+dataArray.toString());
		mState=IS_READY_TO_DRAW;
	}

	public void setState(int state)
	{
		this.mState=state;
	} 

	/**
	 * Clamps positions below 0 or past the end to the first or last item and returns 0 when no
	 * data is set; an empty but non-null list makes get throw.
	 */
	public int getColorValues( int position ){

		if( mdataArray == null )
			return 0;

		int value = 0;
		if (position < 0){
			value = mdataArray.get(0).color;
		} else if (position >= mdataArray.size()){
			value = mdataArray.get( mdataArray.size() - 1 ).color;
		} else
			value = mdataArray.get( position ).color;

		return value;
	}

	/**
	 * Paints synchronously into a new bitmap through draw; cont supplies the display metrics,
	 * while the bar colours come from the constructor's context.
	 */
	public Bitmap getChartComplete(int confirmed,int negated,int wait,int notReceived,Context cont, boolean detailFeedbackVisible, boolean backgroundColor){
		List<PieDetailItems> piedata=new ArrayList<PieDetailItems>(0);
		int widthParams=0;
		int heightParams=0;
		int paramsGap=0;
		int bgColor=0;
		int counter=0;
		totalFeedback=confirmed+negated+wait+notReceived;
		detailFeedbackIsVisible=detailFeedbackVisible;
		if(detailFeedbackVisible){

			// Value order fixes the colour pairing: confirmed green, wait yellow, negated red, not
			// received light gray; counter ends equal to totalFeedback.
			int [] values={confirmed,wait,negated,notReceived};
			int green=context.getResources().getColor(R.color.green_bar);
			int red=context.getResources().getColor(R.color.red_bar);
			int yellow=context.getResources().getColor(R.color.yellow_bar);
			int gray=Color.LTGRAY;


			int [] colorChart={green,yellow,red,gray};
			for(int i=0 ; i<values.length;i++) {

				int count=values[i];
				PieDetailItems detailItem=new PieDetailItems();
				detailItem.count=count;
				detailItem.color=colorChart[i];
				piedata.add(detailItem);
				counter=counter+count;
			}
		}
		else{
			// Compact mode uses a single white item so that onDraw can fill the top bar.
			counter=1;
			PieDetailItems detailItem=new PieDetailItems();
			detailItem.count=1;
			detailItem.color=Color.WHITE;
			piedata.add(detailItem);
		}

		DisplayMetrics dm = cont.getResources().getDisplayMetrics();
		// Sizes scale by xdpi over the default density of 160; an xdpi of 320 gives a 100 by 120
		// bitmap with 4-pixel margins.
		widthParams = Math.round(50*(dm.xdpi/DisplayMetrics.DENSITY_DEFAULT));
		heightParams=Math.round(60*(dm.xdpi/DisplayMetrics.DENSITY_DEFAULT));
		paramsGap=Math.round(2*(dm.xdpi/DisplayMetrics.DENSITY_DEFAULT));
		widthLine=Math.round(1*(dm.xdpi/DisplayMetrics.DENSITY_DEFAULT));
		Bitmap mBaggroundImage =Bitmap.createBitmap(widthParams, heightParams, Bitmap.Config.ARGB_8888);
		setLayoutParams(new ViewGroup.LayoutParams(widthParams,heightParams));

		setGeometry(widthParams,heightParams,paramsGap,paramsGap,paramsGap,paramsGap);
		// bgColor stays 0, which is fully transparent, so onDraw's drawColor leaves the optional
		// white fill below intact.
		setSkinparams(bgColor);
		setData(piedata, counter);
		invalidate();
		Canvas sCanvas=new Canvas(mBaggroundImage);
		if(backgroundColor){
			sCanvas.drawColor(Color.rgb(255, 255, 255));
		}

		// draw runs onDraw directly on the bitmap canvas, and setData has just set
		// IS_READY_TO_DRAW, so this paint takes place.
		draw(sCanvas);
		return mBaggroundImage;
	}


}
