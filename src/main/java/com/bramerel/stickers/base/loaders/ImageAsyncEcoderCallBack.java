package com.bramerel.stickers.base.loaders;

/**
 * Receives the path that ImageAsyncEcoder saved to, or null, with the flags it was started with.
 */
public interface ImageAsyncEcoderCallBack {
	void onEncodeCallback(String savedImagePath, boolean throwShare, boolean throwDialog);
}
