/*
 * Lists a product's information, passed as a serialized "product" extra, in a single ListView.
 * Each info group becomes a header row followed by one row per property. The inner adapter maps a
 * flat row position back to a group and a property by walking the groups from the start on every
 * getView call. Without a product in the extras the activity finishes; without any extras nothing
 * is shown.
 */
package com.valterio.android.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.objects.InfoData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.infoGroupData;

public class ProductInformationActivity extends BaseActivity 
{
	private ProductData _currentProduct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_view);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			String logTag = "ProductInfoActivity";
			_currentProduct = (ProductData) extras.getSerializable("product");
			if (_currentProduct != null)
			{
				Log.d(logTag, "Product data successfully transferred!");
				
				updateView();
			}
			else
			{
				Log.d(logTag, "Product data IS NULL!");
				
				finish();
			}
		}
	}

	private void updateView()
	{
		ListView listView = (ListView) this.findViewById(R.id.listView);
		// Reuses an adapter already on the list and only asks it to redraw; otherwise the adapter
		// is created here.
		BaseAdapter adapter = (BaseAdapter) listView.getAdapter();
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
		else
		{
			adapter = new InformationAdapter(this);
			listView.setAdapter(adapter);
		}
	}
	
	private class InformationAdapter extends BaseAdapter 
	{
		private Context mContext;
		/**
		 * Read once at construction, so it must equal the number of groups plus all their
		 * properties; later changes to the product are not reflected.
		 */
		private int propertyCount;
		
		public InformationAdapter(Context context) 
		{
			mContext = context;
			propertyCount = _currentProduct.getNumberOfPropertiesIncludingHeaders();
		}

		@Override
		public int getCount() 
		{
			return propertyCount;
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			if (convertView == null)
			{
				convertView = View.inflate(mContext, R.layout.cell_generic, null);
			}
			
			String title = "tmp";
			String value = "";
			boolean isHeaderCell = false;
			
			// setCount is the group index and innerCount the property index within it, with -1
			// meaning the group's header row.
			int setCount = 0;
			int innerCount = -1;
			
			// Walk the groups: each group takes one header row followed by its properties
			int countsUsed = 0;
			// Example with groups of 2 and 1 properties: rows 0 to 4 are header A, A0, A1, header
			// B, B0. For position 3 the walk passes rows 0 to 2, wraps innerCount back to -1 at
			// size 2, and lands on B's header.
			while (countsUsed <= position)
			{
				infoGroupData group = _currentProduct.infoSet.get(setCount);
				if (countsUsed == position && innerCount < 0)
				{
					title = group.getGroupName();
					value = "";
					isHeaderCell = true;
				}
				else if (countsUsed == position)
				{
					InfoData data = group.listOfData.get(innerCount);
					title = data.getNameProp();
					value = data.getValueProp();
				}
				
				innerCount++;
				countsUsed++;
				// A group with no properties wraps at once, so it shows only its header row.
				if (innerCount == group.listOfData.size())
				{
					setCount++;
					innerCount = -1;
				}
			}
			
			TextView titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
			titleLabel.setText(title);
			
			TextView valueLabel = (TextView) convertView.findViewById(R.id.valueLabel);
			valueLabel.setText(value);
			valueLabel.setVisibility(View.VISIBLE);
			
			// Both branches set every style the other one changes, because convertView may be a
			// recycled row of the other kind.
			if (isHeaderCell)
			{
				// Headers get a light gray background and a gray, upper-case title of up to three
				// lines, with empty value text.
				convertView.setBackgroundColor(0xFFF0F0F0);
				titleLabel.setTextColor(Color.GRAY);
				titleLabel.setText(titleLabel.getText().toString().toUpperCase());
				titleLabel.setMaxLines(3);
			}
			else
			{
				convertView.setBackgroundColor(Color.WHITE);
				titleLabel.setTextColor(Color.BLACK);
				titleLabel.setMaxLines(1);
			}
			
			return convertView;
		}
		
	}
}
