// Stand-in for FishBun's adapter.image.impl.GlideAdapter: the stand-in picker loads no thumbnails, so it holds nothing.
package com.sangcomz.fishbun.adapter.image.impl;

public class GlideAdapter {
}
