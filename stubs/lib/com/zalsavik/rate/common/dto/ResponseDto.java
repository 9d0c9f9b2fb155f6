// Stand-in for the maker's analytics ("rate") SDK, which no registry serves: the answer its
// callbacks receive. The code reads nothing from it.
package com.zalsavik.rate.common.dto;

public class ResponseDto<T> {
}
