package com.fenrelio.smart;

final class ApiResponse {
}
