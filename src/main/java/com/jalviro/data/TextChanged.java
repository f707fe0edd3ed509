/*
 * A callback that receives a text value both before and after it changes.
 */
package com.jalviro.data;

public interface TextChanged
{
	public void onTextChanged(String oldStr, String newStr);
}
