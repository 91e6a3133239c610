package com.cyrotor.dbmodel;

import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.cyrotor.engine.User;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * A star on a picture: state 0 was made on this device and is still to upload, state 1 came
 * from the server.
 */
@Table(name = "ImgCollect")
public class ImgCollect extends Model {

    @Column(name = "sid")
    public int sid;

    @Column(name = "uid")
    public Integer uid;

    @Column(name = "state")
    public int state;

    /**
     * Stars or unstars a picture for the logged-in user.
     */
    public static void setCollected(int sid, boolean collected) {
        int uid = Integer.parseInt(User.getLoggedInUser().id);
        List<ImgCollect> stars = new Select().from(ImgCollect.class).where("sid=?", sid).where("uid=?", uid).execute();
        if (collected && stars.isEmpty()) {
            ImgCollect c = new ImgCollect();
            c.sid = sid;
            c.uid = uid;
            c.state = 0;
            c.save();
        } else if (!collected) {
            for (ImgCollect c : stars) {
                c.delete();
            }
        }
    }

    public static void setCollected(List<ImgCollect> collects) {
        ActiveAndroid.beginTransaction();
        try {
            for (ImgCollect c : collects) {
                c.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * The logged-in user's stars among the given picture ids; none when nobody is logged in.
     */
    public static List<ImgCollect> queryCollect(List<String> ids) {
        User u = User.getLoggedInUser();
        if (u == null || ids.isEmpty()) {
            return new LinkedList<ImgCollect>();
        }
        List<Object> args = new LinkedList<Object>(ids);
        args.add(u.id);
        String marks = TextUtils.join(",", Collections.nCopies(ids.size(), "?"));
        return new Select().from(ImgCollect.class).where("sid in (" + marks + ") and uid=?", args.toArray()).execute();
    }
}
