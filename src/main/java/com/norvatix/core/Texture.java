package com.norvatix.core;

/**
 * Texture data held in memory.
 */
public interface Texture {

	/**
	 * @return the size of this texture in bytes
	 */
	public abstract int getSize();

	/**
	 * @return the texture bytes
	 */
	public abstract byte[] getTextureData();

	/**
	 * @return the kind of texture, 2 being an animation
	 */
	public abstract int getType();
}
