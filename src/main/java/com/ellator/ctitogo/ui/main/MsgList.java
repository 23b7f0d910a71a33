/*
 * Queues Message objects first in, first out: AddMsg appends to the end and GetNextMsg removes
 * from the front, returning null when the queue is empty.
 */
package com.ellator.ctitogo.ui.main;

import android.os.Message;

import com.ellator.ctitogo.CtiService;

  public class MsgList extends CtiMgrBase
  {
    @Override
    public void OnCreate(CtiService ctiService)
    {
        super.OnCreate(ctiService);
    }

    public Message AddMsg(Message msg)
    {
        add(msg);
        return msg;
    }

    public Message GetNextMsg()
    {
        if (size() > 0)
        {
            return (Message) remove(0);
        }

        return null;
    }
  } // class MsgList
