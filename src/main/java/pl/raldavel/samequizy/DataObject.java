/*
 * Holds a list of Post2 items, the page number to load (starting at 1) and the pending Ion request
 * that loads a page.
 */
package pl.raldavel.samequizy;

import com.koushikdutta.async.future.Future;

import java.util.ArrayList;
import java.util.List;

public class DataObject {
    public List<Post2> posts = new ArrayList<>();
    public int paged = 1;
    public Future<com.koushikdutta.ion.Response<List<Post2>>> loading;

    DataObject() {

    }
}
