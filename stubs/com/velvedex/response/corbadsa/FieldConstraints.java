// Stand-in for the Impact platform's FieldConstraints: the project only hands it on.
package com.velvedex.response.corbadsa;

public class FieldConstraints {
}
