package com.pridalor.nm.model;

import java.io.Serializable;

/** A category of a media row. moreId > 0: the id of the feed its "more" tile opens. */
public class MediaCategoryItem implements Serializable {
    public int moreId;
    public String title;
}
