/*
 * Shows pending friend requests with accept and ignore actions and hides a row as soon as its
 * button is pressed, before the server answers. Each click sends a decision request for the row's
 * pointer id: success leaves the row hidden, failure puts it back. objects is the list the adapter
 * displays and is edited in place. allItems keeps every entry, and each entry's visible flag
 * records whether it is currently hidden.
 */
package com.tellalio.android.argus.community.friendrequestresponse;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.tellalio.android.argus.R;
import com.tellalio.android.argus.api.API;
import com.tellalio.android.argus.api.APIException;
import com.tellalio.android.argus.api.request.APIRequest;
import com.tellalio.android.argus.api.request.FriendRequestDecisionRequest;
import com.tellalio.android.argus.community.AbstractUserPointer;
import com.tellalio.android.argus.utils.TextUtils;
import com.tellalio.android.argus.utils.TintDrawableHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FriendRequestResponseAdapter extends ArrayAdapter<AbstractUserPointer>
{
  /**
   * The same list given to ArrayAdapter, so removing from it or refilling it changes the rows
   * shown once notifyDataSetChanged runs.
   */
  private List<AbstractUserPointer> objects;
  /**
   * Copy taken at construction. Entries are never removed from it, so showElementById can always
   * rebuild from it.
   */
  private List<AbstractUserPointer> allItems;
  private TintDrawableHelper mTintDrawableHelper;

  public FriendRequestResponseAdapter(AppCompatActivity context, List<AbstractUserPointer> objects,TintDrawableHelper tintDrawableHelper)
  {
    super(context, R.layout.listview_friend_response_element, objects);
    this.objects = objects;
    allItems = new ArrayList<>(objects);

    mTintDrawableHelper = tintDrawableHelper;
  }

  View.OnClickListener accept = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      // The clicked view's tag must be the row's pointer id as a String, or this cast fails.
      final String id = (String) view.getTag();

      // The row is hidden before the call is sent so it disappears at once; the failure callback
      // reverses this.
      hideElementById(id);

      API.getInstance().asyncCallRequest(new FriendRequestDecisionRequest(id, "accepted"), new API.OnAPIAsyncResponse<Boolean>()
      {
        @Override
        public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response)
        {
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception)
        {
          showElementById(id);
        }
      });
    }
  };

  View.OnClickListener remove = new View.OnClickListener()
  {
    @Override
    public void onClick(View view)
    {
      final String id = (String) view.getTag();

      hideElementById(id);

      // Same flow as accept, but sends "ignored" as the decision.
      API.getInstance().asyncCallRequest(new FriendRequestDecisionRequest(id, "ignored"), new API.OnAPIAsyncResponse<Boolean>()
      {
        @Override
        public void onAPIRequestSuccess(APIRequest<Boolean> request, Boolean response)
        {
        }

        @Override
        public void onAPIRequestFailure(APIRequest<Boolean> request, APIException exception)
        {
          showElementById(id);
        }
      });
    }
  };

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    convertView = getConvertView(convertView, parent);

    // The holder is stored as the row's tag when the view is first inflated, so recycled views
    // reuse it instead of building a new one.
    FriendRequestResponseHolder holder = (FriendRequestResponseHolder) convertView.getTag();
    AbstractUserPointer item = getItem(position);
    holder.fillData(item);

    return convertView;
  }

  private View getConvertView(View convertView, ViewGroup viewGroup)
  {
    if (convertView == null)
    {
      FriendRequestResponseHolder userPointerHolder = new FriendRequestResponseHolder((AppCompatActivity) getContext(), accept, remove, viewGroup,mTintDrawableHelper);
      convertView = userPointerHolder.getRoot();
      convertView.setTag(userPointerHolder);
    }

    return convertView;
  }

  private void hideElementById(String id)
  {
    Iterator<? extends AbstractUserPointer> userPointerInterfaceIterator = objects.iterator();

    while (userPointerInterfaceIterator.hasNext())
    {
      AbstractUserPointer currentElement = userPointerInterfaceIterator.next();

      // Ids match ignoring case, and the loop stops at the first hit, so with duplicate ids only
      // one row is hidden.
      if (currentElement.getPointerId().equalsIgnoreCase(id))
      {
        currentElement.setVisible(false);

        userPointerInterfaceIterator.remove();

        break;
      }
    }

    notifyDataSetChanged();
  }

  // Rebuilds the shown list from all items, making the given one visible again
  private void showElementById(String id)
  {
    objects.clear();

    Iterator<? extends AbstractUserPointer> userPointerInterfaceIterator = allItems.iterator();

    while (userPointerInterfaceIterator.hasNext())
    {
      AbstractUserPointer currentElement = userPointerInterfaceIterator.next();

      if (currentElement.getPointerId().equalsIgnoreCase(id))
      {
        currentElement.setVisible(true);
      }

      // Entries hidden by other requests still in flight keep their flag false and stay out. For
      // example, with A, B and C where B and C are pending and B fails, the list becomes A, B.
      if (currentElement.isVisible())
      {
        objects.add(currentElement);
      }
    }

    // The rebuilt list is sorted by name ignoring case, not kept in allItems order.
    Collections.sort(objects, new Comparator<AbstractUserPointer>()
    {
      @Override
      public int compare(AbstractUserPointer lhs, AbstractUserPointer rhs)
      {
        return TextUtils.stringCompareIgnoreCase(lhs.getPointerName(), rhs.getPointerName());
      }
    });

    notifyDataSetChanged();
  }

}
