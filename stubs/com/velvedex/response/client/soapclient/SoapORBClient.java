// Stand-in for the Impact server's SOAP client: each call is one HTTP POST to the
// endpoint with the form fields user, password, method and arg0, arg1, ...; the
// answer's text is the result, and an answer other than 200 OK throws.
package com.velvedex.response.client.soapclient;

import com.velvedex.common.util.DataContainer;
import com.velvedex.response.common.soap.SoapTypeMemento;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class SoapORBClient {
    private String endPoint_;
    private String user_;
    private String password_;
    private HttpClient httpClient_ = new HttpClient();

    public SoapORBClient(String endPoint, String user, String password) {
        endPoint_ = endPoint;
        user_ = user;
        password_ = password;
    }

    private String call(String method, String[] args) throws Exception {
        PostMethod post = new PostMethod(endPoint_);
        post.getParams().setContentCharset("UTF-8");
        post.addParameter("user", user_);
        post.addParameter("password", password_);
        post.addParameter("method", method);
        for (int i = 0; i < args.length; i++)
            post.addParameter("arg" + i, args[i]);
        try {
            int status = httpClient_.executeMethod(post);
            String answer = post.getResponseBodyAsString();
            if (status != HttpStatus.SC_OK)
                throw new Exception(method + ": " + answer);
            return answer;
        } finally {
            post.releaseConnection();
        }
    }

    private boolean isTrue(String method, String name) throws Exception {
        return Boolean.valueOf(call(method, new String[] {name})).booleanValue();
    }

    public boolean isDataSourceExists(String name) throws Exception {
        return isTrue("isDataSourceExists", name);
    }

    public void removeDataSource(String name) throws Exception {
        call("removeDataSource", new String[] {name});
    }

    // The data source's parameters go as name, value, name, value, ...
    public void setDataSource(DataContainer data) throws Exception {
        ArrayList args = new ArrayList();
        for (Iterator i = data.getData().entrySet().iterator(); i.hasNext(); ) {
            Map.Entry e = (Map.Entry)i.next();
            args.add(String.valueOf(e.getKey()));
            args.add(String.valueOf(e.getValue()));
        }
        call("setDataSource", (String[])args.toArray(new String[0]));
    }

    public boolean isDataTypeExists(String name) throws Exception {
        return isTrue("isDataTypeExists", name);
    }

    public void removeDataType(String name) throws Exception {
        call("removeDataType", new String[] {name});
    }

    public void acceptSoapTypeMemento(SoapTypeMemento memento) throws Exception {
        call("acceptSoapTypeMemento", new String[] {memento.getName(),
            memento.getSoapCorbaTypeCustomization().getSoapAbstractDynamicTypeCustomization()
                .getSoapDynamicTypeCustomization().getDataSourceName()});
    }

    public String addPolicy(String name, String text, boolean flag1, boolean flag2) throws Exception {
        return call("addPolicy", new String[] {name, text, String.valueOf(flag1), String.valueOf(flag2)});
    }

    public boolean isPolicyExist(String name) throws Exception {
        return isTrue("isPolicyExist", name);
    }

    public void deletePolicy(String name) throws Exception {
        call("deletePolicy", new String[] {name});
    }
}
