/*
 * Keeps the user-assigned names for phone numbers and persists them as JSON in the app's private
 * file name_cache.json. AddNameItem and DelNameItem set the NLF_MODIFY flag and ask the service to
 * start its save timer. NameList_SaveToFile writes only while that flag is set.
 * NameList_LoadFromFile reads the file once, guarded by NLF_LOADED, replacing the list contents
 * and clearing NLF_MODIFY. NameListInit must supply the service before any change is made.
 */
package com.ellator.ctitogo.ui.main;

import android.content.Context;
import android.util.Log;

import com.ellator.ctitogo.CtiService;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NameList extends ArrayList<NameItem>
{
  public  CtiService ctiService = null;

  /**
   * Bit flags in nlFlags: NLF_MODIFY marks unsaved changes, NLF_LOADED marks that the file has
   * been read.
   */
  public  static final int NLF_MODIFY  = 0x0001;
  public  static final int NLF_LOADED  = 0x0002;

  public  int  nlFlags   = 0;

  public void NameListInit(CtiService ctiService)
  {
    this.ctiService = ctiService;
  }

  public NameItem DelNameItem(String number)
  {
    NameItem nameItem = GetNameItemByNum(number);

    if (nameItem != null)
    {
	  remove(nameItem);
      nlFlags |= NLF_MODIFY;
	  ctiService.StartTimer_Save();
    }

	return nameItem;
  }

  public NameItem AddNameItem(String number, String name)
  {
    NameItem nameItem = null;

    // A null or empty number or name adds nothing, sets no flag and returns null; removing a pair
    // goes through DelNameItem instead.
    if (number != null && !number.isEmpty() && name != null && !name.isEmpty())
    {
	  // Numbers are unique keys: an existing entry for the number only gets its name replaced, so
	  // adding the same number twice leaves one item.
	  nameItem = GetNameItemByNum(number);

	  if (nameItem != null)
      {
        nameItem.name = name;
      }
      else
      {
        nameItem  = new NameItem();
        nameItem.name   = name;
        nameItem.number = number;
        nameItem.date   = 0;
        add(nameItem);
      }

      nlFlags |= NLF_MODIFY;
	  ctiService.StartTimer_Save();
    }

	return nameItem;
  } // AddNameItem

  public  NameItem GetNameItemByNum(String number)
  {
    if (number != null)
    {
      for (NameItem nameItem : this)
      {
	    // Exact string match, and the first hit wins; items whose number is null compare as empty.
	    if (nameItem.getNumber().equals(number))
        {
          return nameItem;
        }
      }
    }

	return null;
  }

  public  String GetNameByNum(String number)
  {
    NameItem nameItem = GetNameItemByNum(number);

    return nameItem != null ? nameItem.name : null;
  }

  public  String NameList_WriteJSON()
  {
    try
    {
      JSONObject jsonRoot = new JSONObject();
      JSONArray  jsonCfgs = new JSONArray();

      for (NameItem nameItem : this)
      {
        JSONObject jsonItem = new JSONObject();

        jsonItem.put("name",   nameItem.getName());
        jsonItem.put("number", nameItem.getNumber());
        // Each item is written through the getters, so null fields come out as empty strings in
        // the file.
        jsonItem.put("date",   nameItem.date);

        jsonCfgs.put(jsonItem);
      }

      jsonRoot.put("NameList", jsonCfgs);

      return jsonRoot.toString();

    } catch (JSONException e) {
      e.printStackTrace();
    }

    return null;
  } // NameList_WriteJSON

  public  void  NameList_ReadJSON(String jsonStr)
  {
    // The list is cleared before parsing, so after a parse error it holds only the items read
    // before the failing entry.
    this.clear();

    try
    {
      JSONObject jsonRoot = new JSONObject(jsonStr);
      JSONArray  jsonCfgs = jsonRoot.getJSONArray("NameList");

      for (int i = 0; i < jsonCfgs.length(); i++)
      {
        JSONObject jsonItem = jsonCfgs.getJSONObject(i);

        NameItem nameItem = new NameItem();
        nameItem.name   = jsonItem.getString("name");
        nameItem.number = jsonItem.getString("number");
        nameItem.date   = jsonItem.getLong("date");

        this.add(nameItem);
      }

    } catch (JSONException | NumberFormatException ex) {
      ;
    }
  } // NameList_ReadJSON

  public  int NameList_SaveToFile(Context context)
  {
    // An unchanged list skips the write and returns 0; otherwise 1 is returned whether or not the
    // write succeeded.
    if ((nlFlags & NLF_MODIFY) == 0)
    {
      return 0;
    }

    if (context == null) return 0;

    Log.v("#CtiApp", "NameList_SaveToFile context");

    String strBuff = NameList_WriteJSON();

    try (FileOutputStream fOut = context.openFileOutput("name_cache.json", Context.MODE_PRIVATE))
    {
      if (fOut != null)
      {
        OutputStreamWriter oWrite = new OutputStreamWriter(fOut);
        oWrite.write(strBuff);
        oWrite.close();
      }
      // Only a finished write clears the flag, so a failed one is tried again on the next save.
      nlFlags &= ~NLF_MODIFY;

    } catch (FileNotFoundException e) {
      e.printStackTrace();
      Log.v("#CtiApp", "NameList_SaveToFile FileNotFoundException");
    } catch (IOException e) {
      e.printStackTrace();
      Log.v("#CtiApp", "NameList_SaveToFile IOException");
    }

    return 1;
  } // NameList_SaveToFile

  public  int NameList_LoadFromFile(Context context)
  {
    if ((nlFlags & NLF_LOADED) != 0)
    {
      return 0;
    }

    if (context == null)
	{
      return 0;
    }

    String strBuff = "";

	try (InputStream iStream = context.openFileInput("name_cache.json"))
    {
      if (iStream != null)
      {
        InputStreamReader iRead = new InputStreamReader(iStream);
        char[] inputBuffer = new char[8192];
        StringBuilder sb = new StringBuilder();
        // Reads in chunks of up to 8192 chars until the reader reports end of stream.
        for (int n; (n = iRead.read(inputBuffer)) > 0; ) sb.append(inputBuffer, 0, n);
        strBuff = sb.toString();
      }

	} catch (FileNotFoundException e) {
      e.printStackTrace();
      Log.v("#CtiApp", "NameList_LoadFromFile FileNotFoundException");
    } catch (IOException e) {
      e.printStackTrace();
      Log.v("#CtiApp", "NameList_LoadFromFile IOException");
    }

    // When the file is missing or unreadable, the buffer stays empty and parsing fails. The list
    // then ends up empty but is still marked as loaded, so later calls do not retry.
    NameList_ReadJSON(strBuff);

    nlFlags |= NLF_LOADED;
    nlFlags &= ~NLF_MODIFY;

    return 1;
  } // NameList_LoadFromFile

} // class NameList
