/*
 * Shows a product's price history, passed in as a serialized "product" extra. It displays the date
 * range, the latest price with its date, the highest and lowest prices, and a line chart of every
 * price. If the extras, the product or its history list are absent, all of this is skipped and the
 * layout keeps its default content.
 */
package com.valterio.android.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.objects.PriceData;
import com.valterio.android.objects.ProductData;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class PriceHistoryActivity extends BaseActivity 
{
	private ProductData _currentProduct;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_price_history);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			_currentProduct = (ProductData) extras.getSerializable("product");
			if (_currentProduct != null)
			{
				if (_currentProduct.historyPrices != null)
				{
					DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
					TextView fromDateLabel = (TextView) this.findViewById(R.id.fromDateLabel);
					fromDateLabel.setText(dateFormat.format(_currentProduct.priceHistoryStart));
					
					TextView toDateLabel = (TextView) this.findViewById(R.id.toDateLabel);
					toDateLabel.setText(dateFormat.format(_currentProduct.priceHistoryEnd));
					
					// The last history entry is treated as the current price, so the list is
					// expected to hold at least one entry.
					PriceData currentPrice = _currentProduct.historyPrices.get(_currentProduct.historyPrices.size() - 1);
					
					TextView priceLabel = (TextView) this.findViewById(R.id.priceLabel);
					priceLabel.setText(currentPrice.toLocalizedString(Locale.getDefault(), true));

					TextView dateLabel = (TextView) this.findViewById(R.id.dateLabel);
					dateLabel.setText(dateFormat.format(currentPrice.date));
					
					PriceData maxPriceInHistory = _currentProduct.getHighestPriceInHistory();
					TextView maxPriceLabel = (TextView) this.findViewById(R.id.maxPriceLabel);
					String textFormat;
					textFormat = getResources().getString(R.string.max_);
					// max_ and min_ are format strings that take the localized price text as their
					// single argument.
					maxPriceLabel.setText(String.format(textFormat, maxPriceInHistory.toLocalizedString(Locale.getDefault(), true)));
					
					PriceData minPriceInHistory = _currentProduct.getLowestPriceInHistory();
					TextView minPriceLabel = (TextView) this.findViewById(R.id.minPriceLabel);
					textFormat = getResources().getString(R.string.min_);
					minPriceLabel.setText(String.format(textFormat, minPriceInHistory.toLocalizedString(Locale.getDefault(), true)));
				
					PriceData thisPrice;
					List<PointValue> values = new ArrayList<PointValue>();
					for (int i = 0; i < _currentProduct.historyPrices.size(); i++)
					{
						thisPrice = _currentProduct.historyPrices.get(i);
						// Entries with no amount are left out, but i still advances, so later
						// points keep their x position and the line skips that index.
						if (thisPrice.amount != null)
						{
							// X is the entry index, not its date. Y is the amount truncated to a
							// whole number, so 19.99 plots at 19.
							values.add(new PointValue(i, thisPrice.amount.intValue()));
						}
					}
					
					// Cubic smoothing with the points hidden draws one continuous red curve.
					Line line = new Line(values).setColor(Color.RED).setCubic(true);
					line.setHasPoints(false);
					List<Line> lines = new ArrayList<Line>();
					lines.add(line);
					
					LineChartData data = new LineChartData();
					data.setLines(lines);
					
					LineChartView chart = (LineChartView) findViewById(R.id.chart);
					chart.setLineChartData(data);
					
					// Starts from the chart's full computed viewport, so the x range still covers
					// every point; only the vertical range is widened.
					Viewport v = new Viewport(chart.getMaximumViewport());
					float minimumSpace = 10;
					// The padding is 2.5% of the highest price but never less than 10 units. A max
					// of 200 gives max(5, 10) = 10, while a max of 1000 gives 25.
					float pointOffset = Math.max(maxPriceInHistory.amount.floatValue() * 0.025f, minimumSpace);
					// With a min of 150 and a max of 200, the view spans 140 to 210, which keeps
					// the curve off the chart edges.
					v.bottom = minPriceInHistory.amount.floatValue() - pointOffset;
					v.top = maxPriceInHistory.amount.floatValue() + pointOffset;
					
					// Setting both the maximum and the current viewport makes the padded range the
					// one shown and also the outer limit.
					chart.setMaximumViewport(v);
					chart.setCurrentViewport(v);
				}
			}
		}
	}
}
