/*
 * Groups two listener contracts, one reporting a touch on an icon actor and one a click on a list
 * position.
 */
package com.dorretor.funnywallpaper.rollingicon.interfaces

import android.view.View
import com.badlogic.gdx.scenes.scene2d.InputEvent
import com.dorretor.funnywallpaper.rollingicon.core.actors.IconActor

interface Callback {
    interface OnHandleActorListener{
        fun onTouchActor(event: InputEvent, icon: IconActor)
    }
    interface OnItemClickListener {
        fun onClickItem(view: View, position: Int)
    }
}
