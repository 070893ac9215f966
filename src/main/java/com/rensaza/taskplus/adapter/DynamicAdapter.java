/*
 * Shows a task's activity entries newest-first, each with the author's avatar, name and formatted
 * time, plus either text, an uploaded-file note or a location map image. getView reverses the
 * index, caches avatars and map bitmaps in static maps, and requests missing map images
 * asynchronously; baiDuImage stores each arriving bitmap and refreshes the list through the static
 * handler. The handler also opens files and shows network or missing-file toasts for the what
 * codes sent to it. The context, both caches and the handler are static, so every instance shares
 * them and uses the most recently constructed adapter's context.
 */
package com.rensaza.taskplus.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensaza.taskplus.R;
import com.rensaza.taskplus.model.Attachment;
import com.rensaza.taskplus.model.FileInfo;
import com.rensaza.taskplus.ui.CircularImage;
import com.rensaza.taskplus.util.AvatarUtil;
import com.rensaza.taskplus.util.FileUtil;
import com.rensaza.taskplus.util.HttpUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DynamicAdapter extends BaseAdapter implements AvatarUtil.BaiduBitmapCallbacker {

    OpenFile of;

    public interface OpenFile {
        void openFile(int position);
    }

    public void setOpenFile(OpenFile of) {
        this.of = of;
    }


    ShowProgressBar show;

    public interface ShowProgressBar {
        void showProgressBar(int progress);
    }

    public void setShowProgressBar(ShowProgressBar show) {
        this.show = show;
    }

    List<Attachment> tasklogs;
    static Context context;

    public DynamicAdapter(Context context, List<Attachment> tasklogs) {
        this.context = context;
        this.tasklogs = new ArrayList<>();
        // Held by reference, not copied, so calling refresh() after the caller edits this list
        // redraws the new contents; the empty list assigned just before is replaced at once.
        this.tasklogs = tasklogs;
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tasklogs.size();
    }

    @Override
    public Object getItem(int position) {
        return tasklogs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;///无用数据 和position无关
    }

    /**
     * Map bitmaps keyed by the "lng,lat" string built in getView; being static, they outlive any
     * one adapter.
     */
    static Map<String, Bitmap> maps = new HashMap<>();

    public View getView(int pos, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // Rows are drawn in reverse: with 5 entries, row 0 shows index 4 and row 4 shows index 0.
        final int position = tasklogs.size() - pos - 1;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_new_dynamic, null);
            holder = new ViewHolder();
            holder.discussionAvatar = (CircularImage) convertView
                    .findViewById(R.id.discussion_avatar_image);
            holder.discussionName = (TextView) convertView
                    .findViewById(R.id.discussion_name);
            holder.discussionDynamic = (TextView) convertView
                    .findViewById(R.id.discussion_dynamic);
            holder.discussionTime = (TextView) convertView
                    .findViewById(R.id.discussion_time);
            holder.discussionPosition = (ImageView) convertView
                    .findViewById(R.id.discussion_position);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The pattern gives month, day, 24-hour time and weekday name in the default locale; a new
        // formatter is built for each row.
        final SimpleDateFormat sdf = new SimpleDateFormat("M月d日 HH:mm E", Locale.getDefault());
        holder.discussionTime.setVisibility(View.VISIBLE);
        // 复用的行可能是位置行，先恢复文字显示
        holder.discussionDynamic.setVisibility(View.VISIBLE);
        holder.discussionPosition.setVisibility(View.GONE);
        // Avatars are cached by the AccountId's string form. A miss fetches synchronously from
        // AvatarUtil and stores the result; a stored null still reads as a miss, so it is fetched
        // again on the next bind.
        if(DynamicAdapter.avatarMaps.get(""+tasklogs.get(position).AccountId) != null){
            holder.discussionAvatar.setImageBitmap(DynamicAdapter.avatarMaps.get(""+tasklogs.get(position).AccountId));
        }else{
            DynamicAdapter.avatarMaps.put(""+tasklogs.get(position).AccountId, AvatarUtil.getAvatar(context, ""+tasklogs.get(position).AccountId));
            holder.discussionAvatar.setImageBitmap(DynamicAdapter.avatarMaps.get(""+tasklogs.get(position).AccountId));
        }
        holder.discussionName.setText(tasklogs.get(position).AccountName + "");
        holder.discussionTime.setText(sdf.format(tasklogs.get(position).AddTime));
        // AdditionType 0 and 2 show Text as-is; 1 parses Text as FileInfo JSON to get the file
        // name; 3 parses it as Position JSON and swaps the text for a map image. Other types set
        // no text.
        if (tasklogs.get(position).AdditionType.intValue() == 0 || tasklogs.get(position).AdditionType.intValue() == 2) {
            holder.discussionDynamic.setText(tasklogs.get(position).Text);
        } else if (tasklogs.get(position).AdditionType.intValue() == 1) {
            FileInfo info = HttpUtil.gson.fromJson(
                    tasklogs.get(position).Text, FileInfo.class);
            String text = "上传了" + info.FileName + "附件";
            holder.discussionDynamic.setText(text);
        } else if (tasklogs.get(position).AdditionType.intValue() == 3) {
            holder.discussionDynamic.setVisibility(View.GONE);
            holder.discussionPosition.setVisibility(View.VISIBLE);
            Position position2 = new Position();
            position2 = HttpUtil.gson.fromJson(
                    tasklogs.get(position).Text, Position.class);
            // The cache key concatenates the two doubles, e.g. Lng 116.4 and Lat 39.9 give
            // "116.4,39.9"; it only hits if baiDuImage receives the same string as its url. On a
            // miss the request is fired, and the image appears when that callback triggers a
            // redraw.
            if (maps.get(position2.Lng + "," + position2.Lat) == null) {
                AvatarUtil.getBaiduBitmap(context, position2.Lng, position2.Lat, DynamicAdapter.this);
            } else {
                holder.discussionPosition.setImageBitmap(maps.get(position2.Lng + "," + position2.Lat));
            }
        }

        return convertView;
    }

    /**
     * Gson target for location entries; the field names must match the JSON keys, since Gson maps
     * by field name by default.
     */
    class Position {
        public double Lng;
        public double Lat;
        public String Address;
    }

    static class ViewHolder {
        CircularImage discussionAvatar;
        TextView discussionName;
        TextView discussionDynamic;
        TextView discussionTime;
        ImageView discussionPosition;
    }

    /**
     * Avatar bitmaps keyed by account id string, shared by all instances.
     */
    static Map<String, Bitmap> avatarMaps = new HashMap<String, Bitmap>();
    /**
     * Created when the class initializes and bound to that thread's Looper. what 1 expects a file
     * path in obj and starts the intent from FileUtil.openFile with the static context; 2 and 3
     * show the network and no-file toasts.
     */
    public static Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String url = (String) msg.obj;
                    Log.i("Taskpro", "文件的路径" + url);
                    context.startActivity(FileUtil.openFile(url));
                    break;

                case 2:
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.String_network),
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(
                            context,
                            context.getResources().getString(
                                    R.string.Dynamic_nofile),
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Posting through the handler runs the refresh on the handler's Looper thread, whatever thread
     * delivers this callback; the redraw then finds the bitmap under the received url.
     */
    @Override
    public void baiDuImage(Bitmap bitmap, String url) {
        maps.put(url, bitmap);
        DynamicAdapter.this.handler.post(new Runnable() {
            @Override
            public void run() {
                DynamicAdapter.this.notifyDataSetChanged();
            }
        });
    }
}
