/* Stand-in for the cocos2d-x engine native library: no code. */
