package com.fenrelio.smart;

interface PersonMarker {
}
