/*
 * Simulates one translucent fluid surface as a row of columns and renders it as a triangle strip.
 * init spaces the columns across the width and gives each a base point and a surface point. update
 * moves the surface points along a travelling cosine wave around the current height, which it
 * snaps to the target; once the target is reached, it slowly damps the wave. Nothing is laid out
 * until a size arrives.
 */
package com.mivavan.rambooster.view.fluidprogress;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

import java.util.ArrayList;

public class Water {
	private Paint _paint;
	private Shader _shader;
	private int _color;
	private ArrayList<WaterColumn> _columns;
	private int _viewHeight;
	
	private double _phaseAngle;
	private float _amplitude;
	
	private float _height;
	/**
	 * Interleaved x,y pairs, two points per column: point 2i is the base and point 2i+1 the wave
	 * surface.
	 */
	private float[] _vertex;
	
	private final static float ORI_AMPLITUDE = 30f;
    private final static float DAMPENING = 0.1f;
    private final static float SPEED = 400.0f;
    private final static int SCALE = 20;
    private final static int MAX_COLUMN = 40;
    private final static float OMEGA = (float) Math.PI;
	
	public Water() {
		_columns = new ArrayList<Water.WaterColumn>();
		_color = 0x11FFFFFF;
		_phaseAngle = 0;
		_amplitude = ORI_AMPLITUDE;
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		_paint.setDither(true);
	}
	
	public Water(int width, int height) {
		this();
		init(width,height);
	}

	public void setPhaseAngle(double angle){
		_phaseAngle = angle;
	}
	
	public void onSizeChanged(int width, int height){
		init(width,height);
	}
	
	public void resetAmplitude(){
		_amplitude = ORI_AMPLITUDE;
	}
	
	public int getWaterHeight(){
		return (int) _height;
	}
	
	public float getAmplitude(){
		return _amplitude;
	}
	
	private void init(int width, int maxHeight){
		this._viewHeight = maxHeight;
		float width_d = (float)width;
		float scale = SCALE;
		// Columns sit about SCALE pixels apart: width 600 gives 30 spans, while width 1000 would
		// give 50 and is capped at 40 spans of 25 pixels.
		int column = (int) (width_d * 1.0f / scale + 0.5f);
		if (column > MAX_COLUMN){
			column = MAX_COLUMN;
			scale = width_d * 1.0f / MAX_COLUMN;
		}
		column += 1;
		_vertex = new float[column * 4];
		_columns.clear();
		for (int i = 0; i < column-1; i++) {
			float x = i * scale;
			_columns.add(new WaterColumn(maxHeight, x));
		}
		// The last column is pinned to the right edge, so the strip always reaches it.
		_columns.add(new WaterColumn(maxHeight, width_d));
		for (int i = _columns.size() - 1; i >= 0; i--) {
			float x = _columns.get(i)._x;
			setVertexX(i * 2, x);
			setVertexY(i * 2, maxHeight);
			setVertexX(i * 2 + 1, x);
			setVertexY(i * 2 + 1, maxHeight);
		}
		createShader();
	}
	
	public void setWaterHeight(int waterHeight){
		this._viewHeight = waterHeight;
		this._height = waterHeight;
		for (int i = _columns.size() -1; i >= 0; i--){
			setVertexY(i * 2,waterHeight);
			setVertexY(i * 2 + 1, waterHeight);
		}
	}
	
	private void createShader(){
		// Both gradient colours are the same, so the strip gets a uniform fill.
		_shader = new LinearGradient(0, _viewHeight, 0,
				_viewHeight, _color, _color, Shader.TileMode.CLAMP);
		_paint.setShader(_shader);
	}
	
	public void draw(Canvas canvas){
		canvas.drawVertices(Canvas.VertexMode.TRIANGLE_STRIP, _vertex.length, _vertex, 0, _vertex, 0, null, 0, null, 0, 0, _paint);
	}
	
	public boolean update(int finishHeight, long time){
		if (finishHeight == this._height){
			// At the target, the wave loses DAMPENING per call only while at or above 8, so from
			// 30 it settles just under 8 after about 220 calls.
			if(_amplitude >= 8){
				this._amplitude -= DAMPENING;
			}
			if (_amplitude <= 0){
				return false;
			}
		}else{
			this._height = finishHeight;
		}
		for (int i = _columns.size() -1; i >= 0; i--){
			try {
				_columns.get(i).update(time);
				setVertexY(i * 2 + 1, _columns.get(i)._position);
			} catch (Throwable e) {
			}
		}
		return true;
	}
	
	
	
	private class WaterColumn {
		public float _position;
		public float _x;
		
		public WaterColumn(float position, float x) {
			_position = position;
			_x = x;
		}
		
		public void update(long time){
			_position = _height - calElongation(time);
		}
		
		private float calElongation(long time){
			// With OMEGA equal to π, one period lasts 2 s and one wavelength spans 800 px, moving
			// right at SPEED px/s; a positive value lifts the surface.
			return (float) (_amplitude * Math.cos(OMEGA * (time * 1.0f / 1000.0f - _x / SPEED) + _phaseAngle));
		}
	}
	
	private void setVertexX(int index, float data){
		// Indexes are point numbers; writes before init or past the array are dropped.
		if (_vertex != null &&_vertex.length - 1 >= index * 2){
			_vertex[index*2 + 0] = data;
		}
	}
	
	private void setVertexY(int index, float data){
		if (_vertex != null &&_vertex.length - 1 >= index * 2 + 1){
			_vertex[index*2 + 1] = data;
		}
	}
}
