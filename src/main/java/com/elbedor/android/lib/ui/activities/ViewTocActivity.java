/*
 * Only inflates the table-of-contents layout after the base activity's creation; it sets no title,
 * menu or result itself.
 */
package com.elbedor.android.lib.ui.activities;

import android.os.Bundle;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ui.activities.supertypes.ElbedorActivity;

public class ViewTocActivity extends ElbedorActivity
{

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		this.setContentView( R.layout.viewtoc );
	}
	

}
