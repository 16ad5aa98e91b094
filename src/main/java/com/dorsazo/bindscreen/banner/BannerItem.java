/*
 * Holds one banner page (drawable id, caption text, numeric kind) and builds the fixed three-page
 * lists for landscape and portrait layouts. Each factory checks LangUtil.isChinese() and picks
 * either the plain or the _en drawable set; captions and kind values are identical in both
 * branches, so only the images change with language.
 */
package com.dorsazo.bindscreen.banner;

import com.dorsazo.bindscreen.R;
import com.dorsazo.bindscreen.util.LangUtil;

import java.util.ArrayList;
import java.util.List;

public class BannerItem {
    /**
     * Boxed resource id that BannerAdapter2 hands to Glide as the image to load.
     */
    public Integer iconRes;
    public String text;
    /**
     * Both factories set 1 for the first page and 3 for the other two.
     */
    public int kind;

    public BannerItem(Integer iconRes, String text, int kind) {
        this.iconRes = iconRes;
        this.text = text;
        this.kind = kind;
    }

    /**
     * Builds a new list on each call, so a caller can change its copy without affecting other
     * banners.
     */
    public static List<BannerItem> landscapeItems() {
        List<BannerItem> items = new ArrayList<>();
        if(LangUtil.isChinese()) {
            items.add(new BannerItem(R.drawable.ic_banner_land_a, "丢带U盘", 1));
            items.add(new BannerItem(R.drawable.ic_banner_land_b, "惹眼动态，菜单，价目", 3));
            items.add(new BannerItem(R.drawable.ic_banner_land_c, "云端管控", 3));
        }
        else {
            items.add(new BannerItem(R.drawable.ic_banner_land_a_en, "丢带U盘", 1));
            items.add(new BannerItem(R.drawable.ic_banner_land_b_en, "惹眼动态，菜单，价目", 3));
            items.add(new BannerItem(R.drawable.ic_banner_land_c_en, "云端管控", 3));
        }
        return items;
    }

    public static List<BannerItem> portraitItems() {
        List<BannerItem> items = new ArrayList<>();
        if(LangUtil.isChinese()) {
            items.add(new BannerItem(R.drawable.ic_banner_port_a, "丢带U盘", 1));
            items.add(new BannerItem(R.drawable.ic_banner_port_b, "惹眼动态，菜单，价目", 3));
            items.add(new BannerItem(R.drawable.ic_banner_port_c, "云端管控", 3));
        }
        else {
            items.add(new BannerItem(R.drawable.ic_banner_port_a_en, "丢带U盘", 1));
            items.add(new BannerItem(R.drawable.ic_banner_port_b_en, "惹眼动态，菜单，价目", 3));
            items.add(new BannerItem(R.drawable.ic_banner_port_c_en, "云端管控", 3));
        }
        return items;
    }
}
