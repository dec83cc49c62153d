/*
 * Feeds a list widget through Android's BaseAdapter, one row per map of operation, file and result
 * strings. Rows are read from the public list on every call, so the adapter keeps no copy of the
 * data and each row inflates list_row unless a recycled view is handed back.
 */
package es.mivelin.voiceunlock.model;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import es.mivelin.voiceunlock.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ListAdapter extends BaseAdapter {

	// Columnas en el adapter

	public static final String OPERATION_COLUMN="Operation";
	public static final String FILE_COLUMN="File";
	public static final String RESULT_COLUMN="Result";

	Activity activity;
    public ArrayList<HashMap<String,String>> list;
 
    // Constructor
    public ListAdapter(Activity activity, ArrayList<HashMap<String,String>> list) {
        super();
        this.activity = activity;
        this.list = list;
    }
 
    @Override
    public int getCount() {
        return list.size();
    }
 
    @Override
    public Object getItem(int position) {
        return list.get(position);
    }
 
    @Override
    public long getItemId(int position) {
        // The position serves as the ID, so an ID follows the slot rather than the row when the
        // list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	String operacion = list.get(position).get(OPERATION_COLUMN);
        String param = list.get(position).get(FILE_COLUMN);
        String result = list.get(position).get(RESULT_COLUMN);
        
    	// A recycled row already holds list_row's views, so inflation happens only for new rows;
    	// the three text fields are then overwritten every time, which keeps recycled rows from
    	// showing the previous row's text.
    	if (convertView == null) {
            LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = li.inflate(R.layout.list_row, null);
        }
    	
        TextView txtOperacion = (TextView) convertView.findViewById(R.id.txt_operation);
        TextView txtParams = (TextView) convertView.findViewById(R.id.txt_params);
        TextView txtResult = (TextView) convertView.findViewById(R.id.txt_result);

        txtOperacion.setText(operacion);
        txtParams.setText(param);
        txtResult.setText(result);        
        
        return convertView;
    }
}
