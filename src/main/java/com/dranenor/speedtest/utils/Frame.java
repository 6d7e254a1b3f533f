package com.dranenor.speedtest.utils;

import android.view.View;

/**
 * A rectangle given by its top left corner and size, which lays out a view in it.
 */
public class Frame {
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;

	public Frame(int x, int y, int width, int height) {
		mX = x;
		mY = y;
		mWidth = width;
		mHeight = height;
	}

	public int getX() {
		return mX;
	}

	public void setX(int x) {
		mX = x;
	}

	public int getY() {
		return mY;
	}

	public void setY(int y) {
		mY = y;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void layout(View view) {
		view.layout(mX, mY, mX + mWidth, mY + mHeight);
	}
}
