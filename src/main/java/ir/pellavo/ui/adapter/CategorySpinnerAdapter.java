/*
 * Spinner adapter whose entries pair a label from the string list with the icon and color of the
 * Category at the same index. The two lists must therefore line up, with categories at least as
 * long as the strings. The closed spinner uses row_spinner_title and the dropdown uses
 * row_category_spinner_list, both built by getCustomView. Position 0 draws its icon with the
 * awesome typeface and every other position with cartooni.
 */
package ir.pellavo.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.pellavo.R;
import ir.pellavo.model.db.Category;

import java.util.ArrayList;
import java.util.List;

public class CategorySpinnerAdapter extends ArrayAdapter<String> {
  private List<Category> categories = new ArrayList<>();
  private Context context;
  private LayoutInflater inflater;
  private Typeface      cartooni;
  private Typeface      awesome;
  public CategorySpinnerAdapter(Context context, List<String> objects, List<Category> categories) {
    super(context, R.layout.row_category_spinner_list, objects);
    
    this.context = context;
    this.categories = categories;
    this.inflater = LayoutInflater.from(context);
    // Both typefaces are created once from font assets named by string resources and reused for
    // every row.
    this.cartooni = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_icon_cartoony));
    this.awesome = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.font_icon_fontawsome));
  }
  
  /**
   * Delegates to ArrayAdapter, which returns -1 for a label that is not in the list.
   */
  @Override
  public int getPosition(String item) {
  	return super.getPosition(item);
  }
  
  @Override
  public View getDropDownView(int position, View convertView, ViewGroup parent) {
  	// If getItem throws, the label falls back to the unknown string.
  	String text = context.getString(R.string.unknown);
  	try {
  		text = this.getItem(position);
  	}
  	catch(Exception ex) {
  		ex.printStackTrace();
  	}
    return getCustomView(text, position, convertView, parent, R.layout.row_category_spinner_list);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
  	String text = context.getString(R.string.unknown);
  	try {
  		text = this.getItem(position);
  	}
  	catch(Exception ex) {
  		ex.printStackTrace();
  	}
    return getCustomView(text, position, convertView, parent, R.layout.row_spinner_title);
  }

  private View getCustomView(String text, int position, View convertView, ViewGroup parent, int layout) {
    // A fresh row is inflated on every call and convertView is not read; the context must be an
    // Activity.
    View row = ((Activity)context).getLayoutInflater().inflate(layout, parent, false);
    TextView label = (TextView) row.findViewById(R.id.spinnerListItem_text);
    TextView lblIcon = (TextView) row.findViewById(R.id.spinnerListItem_icon);
    label.setText(text);
    // The category list is indexed by the same position without a guard, so a shorter category
    // list throws IndexOutOfBoundsException here.
    lblIcon.setText(categories.get(position).getIcon());

    if(position == 0) {
      lblIcon.setTypeface(awesome);
    } else {
      lblIcon.setTypeface(cartooni);
    }

    // A missing or malformed color is printed, and the icon keeps the color from the layout.
    try{
      lblIcon.setTextColor(Color.parseColor("#"+categories.get(position).getColor()));
    }catch(Exception ex){
      ex.printStackTrace();
    }
    return row;
  }
}
