/*
 * Lists plugins as rows, each with a fixed error icon and a label built from the entity's name and
 * status. getView recycles rows through a ViewHolder stored as the view tag, so findViewById runs
 * only when a row is first inflated.
 */
package plugin.manager.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.plugin.entity.PluginEntity;

import cn.sj.pluginmanager.R;

import java.util.List;

public class PluginListAdapter extends BaseAdapter {
    public List<PluginEntity> plugins;
    public Context context;

    public PluginListAdapter(Context context, List<PluginEntity> summaries,
                             float textSize) {
        super();
        this.context = context;
        this.plugins = summaries;
    }

    @Override
    public int getCount() {
        // A null list shows no rows rather than failing.
        if (plugins == null) {
            return 0;
        }
        return plugins.size();
    }

    @Override
    public Object getItem(int position) {
        if (plugins == null) {
            return null;
        }
        return plugins.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent, so the root's layout parameters from the XML are not
            // applied.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_summary, null);
            ImageView iv = convertView.findViewById(R.id.iv_summary);
            TextView tv = convertView.findViewById(R.id.tv_summary);
            holder = new ViewHolder();
            holder.icon = iv;
            holder.summary = tv;
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        PluginEntity entity = plugins.get(position);
        // The icon is reset to the error image on every bind, so a recycled row never keeps an old
        // image.
        holder.icon.setImageResource(R.drawable.error);
        String name = entity.name;
        int status = entity.status;
        StringBuilder b = new StringBuilder();
        if (name != null) {
            // Names longer than five characters are cut, e.g. "ExamplePlugin" with status -3
            // becomes "Examp..." followed by the load-error string and "(-3)"; a null name leaves
            // only the error text.
            if (name.length() > 5) {
                b.append(name.substring(0, 5)).append("...");
            } else {
                b.append(name);
            }
        }
        b.append(context.getResources().getString(R.string.plugin_load_error)).append("(").append(status).append(")");
        holder.summary.setText(b.toString());
        return convertView;
    }

    public class ViewHolder {
        public ImageView icon;
        public TextView summary;
    }
}
