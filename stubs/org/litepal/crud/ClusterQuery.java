/*
 * Only find is kept; LitePal's select, order and limit are absent.
 */
package org.litepal.crud;

import java.util.List;

/**
 * Stand-in for LitePal's query builder: DataSupport.where(selection, args...).find(Model.class).
 */
public class ClusterQuery {

    private final String[] conditions;

    ClusterQuery(String[] conditions) {
        this.conditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return DataSupport.find(modelClass, conditions);
    }
}
