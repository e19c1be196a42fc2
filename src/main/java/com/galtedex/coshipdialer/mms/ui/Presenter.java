package com.galtedex.coshipdialer.mms.ui;

import android.content.Context;

import com.galtedex.coshipdialer.mms.model.IModelChangedObserver;
import com.galtedex.coshipdialer.mms.model.Model;
import com.galtedex.coshipdialer.mms.transaction.ItemLoadedFuture;

/**
 * Puts a message model on a view, and follows the model's changes while it is shown.
 */
public abstract class Presenter implements IModelChangedObserver {
    protected final Context mContext;
    protected ViewInterface mView;
    protected Model mModel;

    public Presenter(Context context, ViewInterface view, Model model) {
        mContext = context;
        mView = view;
        mModel = model;
        mModel.registerModelChangedObserver(this);
    }

    public ViewInterface getView() {
        return mView;
    }

    public void setView(ViewInterface view) {
        mView = view;
    }

    public Model getModel() {
        return mModel;
    }

    /** Stops following the model. */
    public void cancelPresentation() {
        mModel.unregisterModelChangedObserver(this);
    }

    /**
     * Shows the model on the view; callback hears when content loaded in the background is in.
     */
    public abstract void present(ItemLoadedFuture.ItemLoadedCallback<?> callback);
}
