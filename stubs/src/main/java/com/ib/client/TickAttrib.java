// Stand-in for the IB Java API's com.ib.client.TickAttrib: handed to tickPrice, read by nobody.
package com.ib.client;

public class TickAttrib {
}
